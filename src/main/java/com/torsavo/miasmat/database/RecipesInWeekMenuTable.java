/*
 * Creates and fills mm_recipes_in_week_menu, which links recipe ids to week menu ids with one row
 * per pair.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipesInWeekMenuTable {

    public static String getCreateTableSql() {
        // The table has no primary key or unique constraint, so the same pair can be stored twice.
        return "CREATE TABLE IF NOT EXISTS mm_recipes_in_week_menu (recipe_id INTEGER NOT NULL, week_menu_id INTEGER NOT NULL);";
    }

    public static String getCreateIndexSql() {
        // With recipe_id first, the index serves lookups by recipe_id alone as well as by both
        // columns.
        return "CREATE INDEX IF NOT EXISTS mm_recipes_in_week_menu_index ON mm_recipes_in_week_menu(recipe_id, week_menu_id);";
    }

    /**
     * The response must hold the array. An element that is not an object throws JSONException
     * after the earlier rows are inserted.
     */
    public static void insertRecipesInWeekMenu(SQLiteDatabase db, JSONObject response) throws JSONException {
        JSONArray recipes = response.optJSONArray("mm_recipes_in_week_menu");

        ContentValues cv = new ContentValues();
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject recipe = recipes.getJSONObject(i);

            cv.clear();
            cv.put("recipe_id", recipe.optInt("recipe_id"));
            cv.put("week_menu_id", recipe.optInt("week_menu_id"));
            db.insert("mm_recipes_in_week_menu", null, cv);
        }
    }

}
