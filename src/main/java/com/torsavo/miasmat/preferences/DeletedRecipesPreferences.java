/*
 * Carries the ids of deleted recipes from a delta JSON into shared preferences and hands them out
 * once. saveDeletedRecipes collects the "id" of each object in the "mm_recipes_deleted" array,
 * stores them as a JSON array string and sets a flag. loadDeletedRecipeIds reads them only while
 * that flag is set and clears it. A later save replaces ids that were never loaded.
 */
package com.torsavo.miasmat.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeletedRecipesPreferences {
    public static synchronized void saveDeletedRecipes(Context context, JSONObject deltaJson) {
        JSONArray deletedJson = deltaJson.optJSONArray("mm_recipes_deleted");
        // A missing or empty array writes nothing, so earlier stored ids and their flag stay as
        // they were.
        if (deletedJson != null && deletedJson.length() != 0) {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < deletedJson.length(); i++) {
                // Example: [{"id":7},{"id":12}] is stored as "[7,12]"; an object without "id" adds
                // 0, the optInt default.
                ids.put(deletedJson.optJSONObject(i).optInt("id"));
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.mm_deleted_recipes_should_remove), true)
                    .putString(context.getString(R.string.mm_deleted_recipes_ids_array), ids.toString())
                    .apply();
        }
    }

    public static int[] loadDeletedRecipeIds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(context.getString(R.string.mm_deleted_recipes_should_remove), false)) {
            String deleted = prefs.getString(context.getString(R.string.mm_deleted_recipes_ids_array), null);
            if (deleted != null) {
                JSONArray ids = null;
                try {
                    ids = new JSONArray(deleted);
                    int[] newDeletedIds = new int[ids.length()];
                    for (int i = 0; i < ids.length(); i++) {
                        // optInt yields 0 for an entry that is not a number.
                        newDeletedIds[i] = ids.optInt(i);
                    }
                    prefs.edit()
                            .putBoolean(context.getString(R.string.mm_deleted_recipes_should_remove), false)
                            .apply();
                    // The flag was already cleared, so an empty stored array also yields null on
                    // this and every later call; a JSONException leaves the flag set.
                    if (newDeletedIds.length == 0) return null;
                    return newDeletedIds;
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
