/*
 * Keeps the links between ingredients and allergens in step with JSON import data. The two sync
 * methods each run in their own transaction, while insertAll writes rows without one and relies on
 * the caller's transaction. DatabaseHelper runs the schema and index strings when the database is
 * first created.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergenInIngredientTable
{
    public static String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS mm_allergen_in_ingredient (" +
                "ingredient_id INTEGER NOT NULL, " +
                "allergen_id INTEGER NOT NULL);";
    }

    public static String createIndexSql()
    {
        return "CREATE INDEX IF NOT EXISTS mm_allergen_in_ingredient_index " +
                "ON mm_allergen_in_ingredient(ingredient_id, allergen_id);";
    }

    /**
     * Replaces the whole allergen list of every ingredient named in the import: all rows for those
     * ingredient ids are deleted, then each entry is inserted. For entries {5,2} and {5,3} the id
     * list is "(5,5)", every row of ingredient 5 goes, and rows (5,2) and (5,3) are written; a
     * repeated id in the IN list does no harm.
     */
    public static void replaceForIngredients(SQLiteDatabase db, JSONObject importObject)
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_allergen_in_ingredient");

        // A missing or empty array leaves the table untouched rather than clearing it.
        if (jsonEntries == null || jsonEntries.length() == 0)
        {
            return;
        }

        ContentValues values = new ContentValues();
        db.beginTransaction();

        try
        {
            String[] ingredientIds = new String[jsonEntries.length()];
            for (int i = 0; i < jsonEntries.length(); i++)
            {
                // optInt gives 0 when ingredient_id is absent, so such an entry deletes rows for
                // ingredient 0.
                ingredientIds[i] = Integer.toString(jsonEntries.optJSONObject(i).optInt("ingredient_id"));
            }
            String ingredientIdsString = "(" + TextUtils.join(",", ingredientIds) + ")";
            db.delete("mm_allergen_in_ingredient", "ingredient_id IN " + ingredientIdsString, null);

            for (int i = 0; i < jsonEntries.length(); i++)
            {
                JSONObject jsonObject = jsonEntries.optJSONObject(i);
                values.clear();
                // Values are put as text, and SQLite's INTEGER column affinity stores numeric text
                // as integers.
                values.put("ingredient_id", jsonObject.optString("ingredient_id"));
                values.put("allergen_id", jsonObject.optString("allergen_id"));

                db.insert("mm_allergen_in_ingredient", null, values);
            }

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Entries in the deleted list carry the ingredient id under "id" rather than "ingredient_id".
     */
    public static void deleteForDeletedIngredients(SQLiteDatabase db, JSONObject importObject)
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_ingredients_deleted");

        if (jsonEntries == null || jsonEntries.length() == 0)
        {
            return;
        }

        db.beginTransaction();

        try
        {
            String[] ingredientIds = new String[jsonEntries.length()];
            for (int i = 0; i < jsonEntries.length(); i++)
            {
                ingredientIds[i] = Integer.toString(jsonEntries.optJSONObject(i).optInt("id"));
            }
            String ingredientIdsString = "(" + TextUtils.join(",", ingredientIds) + ")";
            db.delete("mm_allergen_in_ingredient", "ingredient_id IN " + ingredientIdsString, null);

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Appends without deleting first; getJSONObject throws JSONException for an element that is
     * not an object, and that ends the caller's import.
     */
    public static void insertAll(SQLiteDatabase db, JSONObject importObject) throws JSONException
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_allergen_in_ingredient");

        ContentValues values = new ContentValues();
        for (int i = 0; i < jsonEntries.length(); i++)
        {
            JSONObject jsonObject = jsonEntries.getJSONObject(i);
            values.clear();
            values.put("ingredient_id", jsonObject.optString("ingredient_id"));
            values.put("allergen_id", jsonObject.optString("allergen_id"));

            db.insert("mm_allergen_in_ingredient", null, values);
        }
    }
}
