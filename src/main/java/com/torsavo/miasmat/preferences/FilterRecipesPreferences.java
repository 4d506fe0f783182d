/*
 * Persists the recipe filter as one JSON object string in the default shared preferences, with
 * every field name drawn from string resources. saveFilter builds the object and passes it to
 * saveFilterJson. loadFilter, loadCategories and loadAllergens each re-read and re-parse that
 * string through loadFilterJson. The scalar fields come back as a FilterState and the two lists as
 * string arrays. Each loader returns null when nothing is stored or the stored text does not
 * parse.
 */
package com.torsavo.miasmat.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterRecipesPreferences {
    /**
     * A null difficulty or search text is left out, because JSONObject.put with a null value
     * removes the key, and loadFilter then returns null for that field.
     */
    public static void saveFilter(Context context, int timeLower, int timeUpper,
                                  String difficulty, String searchText,
                                  boolean vegetarian, boolean vegan,
                                  String[] categories, String[] allergens) {
        try {
            JSONObject filter = new JSONObject();
            filter.put(context.getString(R.string.mm_filter_recipe_activity_time_consumption_lower),
                    timeLower);
            filter.put(context.getString(R.string.mm_filter_recipe_activity_time_consumption_upper),
                    timeUpper);
            filter.put(context.getString(R.string.mm_filter_recipe_activity_difficulty), difficulty);
            filter.put(context.getString(R.string.mm_filter_recipe_activity_vegetarian), vegetarian);
            filter.put(context.getString(R.string.mm_filter_recipe_activity_vegan), vegan);
            filter.put(context.getString(R.string.mm_filter_recipe_activity_search_text), searchText);

            JSONArray categoriesJSON = new JSONArray();
            // Null category or allergen arrays are stored as empty JSON arrays, so loading them
            // later gives empty arrays rather than null.
            if (categories != null) {
                for (String cat : categories) {
                    categoriesJSON.put(cat);
                }
            }
            filter.put(context.getString(R.string.mm_filter_recipe_activity_categories), categoriesJSON);

            JSONArray allergensJSON = new JSONArray();
            if (allergens != null) {
                for (String allergen : allergens) {
                    allergensJSON.put(allergen);
                }
            }
            filter.put(context.getString(R.string.mm_filter_recipe_activity_allergens), allergensJSON);

            // Replaces whatever filter was stored before; if a JSONException occurs earlier,
            // nothing is written and the old filter stays.
            saveFilterJson(context, filter);
        } catch (JSONException e) {

        }
    }

    public static void saveFilterJson(Context context, JSONObject filter) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.mm_filter_recipes_activity_preferences_json_filter),
                        filter.toString())
                .apply();
    }

    public static JSONObject loadFilterJson(Context context) {
        JSONObject filter = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = prefs.getString(context.getString(R.string.mm_filter_recipes_activity_preferences_json_filter), null);
        try {
            if (str != null) {
                filter = new JSONObject(str);
            }
        } catch (JSONException ex) {
            // Unparsable text is reported the same way as no saved filter, and the stored string
            // is left untouched.
            filter = null;
        }
        return filter;
    }

    public static FilterState loadFilter(Context context) {
        JSONObject filter = loadFilterJson(context);
        if (filter != null) {
            FilterState filterState = new FilterState();
            // Missing time bounds fall back to the time seeker's min and max integer resources;
            // missing text fields give null, and missing flags give false.
            filterState.timeLower = filter.optInt(
                    context.getString(R.string.mm_filter_recipe_activity_time_consumption_lower),
                    context.getResources().getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min));
            filterState.timeUpper = filter.optInt(
                    context.getString(R.string.mm_filter_recipe_activity_time_consumption_upper),
                    context.getResources().getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max));
            filterState.difficulty = filter.optString(
                    context.getString(R.string.mm_filter_recipe_activity_difficulty), null);
            filterState.searchText = filter.optString(
                    context.getString(R.string.mm_filter_recipe_activity_search_text), null);
            filterState.vegetarian = filter.optBoolean(
                    context.getString(R.string.mm_filter_recipe_activity_vegetarian), false);
            filterState.vegan = filter.optBoolean(
                    context.getString(R.string.mm_filter_recipe_activity_vegan), false);
            return filterState;
        }
        return null;
    }

    /**
     * Holds only the scalar fields; categories and allergens are read separately by loadCategories
     * and loadAllergens.
     */
    public static class FilterState {
        public int timeLower;
        public int timeUpper;
        public String difficulty;
        public String searchText;
        public boolean vegetarian;
        public boolean vegan;
    }

    public static String[] loadCategories(Context context) {
        JSONObject filter = loadFilterJson(context);
        if (filter != null) {
            JSONArray categoriesJSON = filter.optJSONArray(context.getString(R.string.mm_filter_recipe_activity_categories));
            // The result keeps the stored order and length, and optString turns a non-string
            // element into text, so 3 becomes "3".
            String[] categories = new String[categoriesJSON.length()];
            for (int i = 0; i < categories.length; i++) {
                categories[i] = categoriesJSON.optString(i);
            }
            return categories;
        }
        return null;
    }

    /**
     * Mirrors loadCategories, reading the allergens key instead.
     */
    public static String[] loadAllergens(Context context) {
        JSONObject filter = loadFilterJson(context);
        if (filter != null) {
            JSONArray allergensJSON = filter.optJSONArray(context.getString(R.string.mm_filter_recipe_activity_allergens));
            String[] allergens = new String[allergensJSON.length()];
            for (int i = 0; i < allergens.length; i++) {
                allergens[i] = allergensJSON.optString(i);
            }
            return allergens;
        }
        return null;
    }
}
