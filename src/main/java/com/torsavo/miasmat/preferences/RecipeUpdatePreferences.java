/*
 * Passes one pending recipe change, an id and a signed count change, through the default shared
 * preferences together with a should-update flag. saveRecipeUpdate writes all three in one edit
 * and overwrites any change that is still pending. loadRecipeUpdate consumes that change.
 * clearRecipeUpdate only drops the flag and leaves the id and count stored.
 */
package com.torsavo.miasmat.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;

public class RecipeUpdatePreferences {
    /**
     * One editor applies all three values together, so the flag is never set without its matching
     * id and count.
     */
    public static void saveRecipeUpdate(Context context, int recipeId, int countChange) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.mm_recipe_activity_preferences_recipe_id), recipeId)
                .putInt(context.getString(R.string.mm_recipe_activity_preferences_recipe_count_change), countChange)
                .putBoolean(context.getString(R.string.mm_recipe_activity_preferences_should_update), true)
                .apply();
    }

    public static void clearRecipeUpdate(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.mm_recipe_activity_preferences_should_update),
                        false)
                .apply();
    }

    /**
     * Works once per save. The flag is cleared before the values are read, so a second call
     * returns null. -1 marks a missing id and Integer.MIN_VALUE a missing count change, so a count
     * change of -1 is returned like any other.
     */
    public static RecipeUpdate loadRecipeUpdate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(context.getString(R.string.mm_recipe_activity_preferences_should_update),
                false)) {
            // Clearing touches only the flag, so the reads below still find the stored id and
            // count.
            clearRecipeUpdate(context);
            int recipeId = prefs.getInt(context.getString(R.string.mm_recipe_activity_preferences_recipe_id),
                    -1);
            int recipeCountChange = prefs.getInt(context.getString(R.string.mm_recipe_activity_preferences_recipe_count_change),
                    Integer.MIN_VALUE);
            // A saved recipe id of -1 cannot be told apart from a missing one, so saving id -1
            // loads as null while the flag is still cleared.
            if (recipeId != -1 && recipeCountChange != Integer.MIN_VALUE) {
                return new RecipeUpdate(recipeId, recipeCountChange);
            }
        }
        return null;
    }

    /**
     * Plain holder of the two loaded values, with public mutable fields.
     */
    public static class RecipeUpdate {
        public int recipeId;
        public int countChange;

        public RecipeUpdate(int recipeId, int countChange) {
            this.recipeId = recipeId;
            this.countChange = countChange;
        }
    }
}
