/*
 * Records the screen the app is on and its lifecycle state in the default shared preferences. Each
 * is stored as the enum constant's name under a key taken from string resources. saveNavigation
 * writes both through two separate edits.
 */
package com.torsavo.miasmat.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;

public class AppNavigation {
    /**
     * Stored through toString, which gives the constant name, such as "Paused", so renaming a
     * constant changes what is written.
     */
    public enum AppState {
        None, Loading, Running, Paused, Destroyed
    }

    public enum AppScreen {
        None, LoadingApp, MiasMat, AboutApp, FilterRecipes, Ingredient, MiasMatPreferences, Recipe, ShoppingLists
    }

    public static void saveNavigation(Context context, AppScreen screen, AppState state) {
        saveAppScreen(context, screen);
        saveAppState(context, state);
    }

    public static void saveAppScreen(Context context, AppScreen screen) {
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.mm_preferences_app_navigation_current_activity),
                        screen.toString())
                .apply();
    }

    public static void saveAppState(Context context, AppState state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.mm_preferences_app_navigation_current_app_state),
                        state.toString())
                .apply();
    }

}
