/*
 * Keeps each recipe's list of ingredients, with order, unit, quantity and group name, in step with
 * JSON import data. replaceForRecipes rewrites the rows of the recipes named in an import, and
 * deleteForDeletedRecipes drops the rows of recipes listed as deleted. insertAll appends rows
 * during the first fill, inside the caller's transaction.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientInRecipeTable
{
    public static String createTableSql()
    {
        // order_id gives an ingredient's position within its recipe; no primary key is declared,
        // so the schema allows duplicate rows.
        return "CREATE TABLE IF NOT EXISTS mm_ingredient_in_recipe (" +
                "order_id INTEGER NOT NULL, " +
                "recipe_id INTEGER NOT NULL, " +
                "ingredient_id INTEGER NOT NULL, " +
                "unit TEXT, " +
                "quantity REAL NOT NULL, " +
                "group_name TEXT);";
    }
    /**
     * The index leads with recipe_id, which matches the recipe_id IN deletes below.
     */
    public static String createIndexSql()
    {
        return "CREATE INDEX IF NOT EXISTS mm_ingredient_in_recipe_index " +
            "ON mm_ingredient_in_recipe(recipe_id, ingredient_id);";
    }

    /**
     * Replaces each named recipe's ingredient list whole: every row for a recipe id found in the
     * entries is deleted, then each entry is inserted. Entries {recipe 7, order 1} and {recipe 7,
     * order 2} build "(7,7)", clear recipe 7 and write its two rows; recipes not named keep their
     * rows.
     */
    public static void replaceForRecipes(SQLiteDatabase db, JSONObject importObject)
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_ingredient_in_recipe");

        // A missing or empty array returns before the transaction starts and changes nothing.
        if (jsonEntries == null || jsonEntries.length() == 0)
        {
            return;
        }

        ContentValues values = new ContentValues();
        db.beginTransaction();

        try
        {
            String[] recipeIds = new String[jsonEntries.length()];
            for (int i = 0; i < jsonEntries.length(); i++)
            {
                // optInt returns 0 for an absent recipe_id, so such an entry targets recipe 0.
                recipeIds[i] = Integer.toString(jsonEntries.optJSONObject(i).optInt("recipe_id"));
            }
            String recipeIdsString = "(" + TextUtils.join(",", recipeIds) + ")";
            db.delete("mm_ingredient_in_recipe", "recipe_id IN " + recipeIdsString, null);

            for (int i = 0; i < jsonEntries.length(); i++)
            {
                JSONObject jsonObject = jsonEntries.optJSONObject(i);
                values.clear();
                values.put("order_id", jsonObject.optInt("order_id"));
                values.put("recipe_id", jsonObject.optInt("recipe_id"));
                values.put("ingredient_id", jsonObject.optInt("ingredient_id"));
                // optString gives an empty string for an absent unit or group name, so these
                // columns hold "" rather than NULL.
                values.put("unit", jsonObject.optString("unit"));
                values.put("quantity", jsonObject.optDouble("quantity"));
                values.put("group_name", jsonObject.optString("group_name"));

                db.insert("mm_ingredient_in_recipe", null, values);
            }

            db.setTransactionSuccessful();
        } finally
        {
            // After an exception, ending without setTransactionSuccessful rolls back the delete as
            // well as the inserts.
            db.endTransaction();
        }
    }

    /**
     * Deleted recipes are listed with their id under "id", and all their ingredient rows are
     * removed in one transaction.
     */
    public static void deleteForDeletedRecipes(SQLiteDatabase db, JSONObject importObject)
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_recipes_deleted");

        if (jsonEntries == null || jsonEntries.length() == 0)
        {
            return;
        }

        db.beginTransaction();

        try
        {
            String[] recipeIds = new String[jsonEntries.length()];
            for (int i = 0; i < jsonEntries.length(); i++)
            {
                recipeIds[i] = Integer.toString(jsonEntries.optJSONObject(i).optInt("id"));
            }
            String recipeIdsString = "(" + TextUtils.join(",", recipeIds) + ")";
            db.delete("mm_ingredient_in_recipe", "recipe_id IN " + recipeIdsString, null);

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * getJSONObject throws JSONException for an element that is not an object, and the caller's
     * transaction then rolls back the whole import.
     */
    public static void insertAll(SQLiteDatabase db, JSONObject importObject) throws JSONException
    {
        JSONArray items = importObject.optJSONArray("mm_ingredient_in_recipe");

        ContentValues values = new ContentValues();
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject jsonObject = items.getJSONObject(i);
            values.clear();
            values.put("order_id", jsonObject.optInt("order_id"));
            values.put("recipe_id", jsonObject.optInt("recipe_id"));
            values.put("ingredient_id", jsonObject.optInt("ingredient_id"));
            values.put("unit", jsonObject.optString("unit"));
            values.put("quantity", jsonObject.optDouble("quantity"));
            values.put("group_name", jsonObject.optString("group_name"));
            db.insert("mm_ingredient_in_recipe", null, values);
        }

    }
}
