/*
 * Typed readers, plus one writer, for user settings held in the default shared preferences, each
 * key looked up from string resources. Each getter supplies its own default for when the key is
 * absent. Fractions, the comma separator, notifications and both keep-screen-on settings default
 * to true, while Wi-Fi-only downloads and the left-handed layout default to false. The database
 * version is an int whose default comes from an integer resource.
 */
package com.torsavo.miasmat.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;

public class AppPreferences {

    public static boolean isNumbersAsFractions(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_numbers_as_fractions_key), true);
    }

    public static boolean isCommaDecimalSeparator(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_comma_as_decimal_separator_key), true);
    }

    public static int getDatabaseVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the mm_no_database_version resource value is returned, so a result
        // equal to it means no version was saved or that same value was.
        return prefs.getInt(context.getString(R.string.mm_preferences_database_version_key),
                context.getResources().getInteger(R.integer.mm_no_database_version));
    }

    public static void setDatabaseVersion(int dbVersion, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory preferences immediately, so a following getDatabaseVersion
        // already sees the new value.
        prefs.edit().putInt(context.getString(R.string.mm_preferences_database_version_key), dbVersion).apply();
    }

    public static boolean isDownloadOnWifiOnly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_download_on_wifi_only_key), false);
    }

    public static boolean shouldShowNotifications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_show_notifications_key), true);
    }

    public static boolean isShoppingListKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_shopping_list_keep_screen_on_key), true);
    }

    public static boolean isRecipeKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_recipe_activity_keep_screen_on_key), true);
    }

    public static boolean isLeftHandedLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.mm_preferences_left_handed_layout_key), false);
    }
}
