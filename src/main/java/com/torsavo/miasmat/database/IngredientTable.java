/*
 * Keeps the local mm_ingredients table in step with JSON from a server reply. It gives the SQL
 * that creates the table and its index, and reports each stored row's id and version as JSON. It
 * applies the reply's updated, new and deleted entries, or fills the table from a full list. Every
 * writer copies the same JSON fields into one reused ContentValues, cleared per entry, so missing
 * fields arrive as 0, an empty string or NaN from the opt getters. The three incremental writers
 * each run in their own transaction, while the full fill opens none.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngredientTable {

    /**
     * The vegetarian and vegan columns hold integers taken from the JSON, not booleans. The insert
     * paths set _id to the server's id, so SQLite does not assign it.
     */
    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS mm_ingredients (_id INTEGER PRIMARY KEY NOT NULL, name TEXT NOT NULL, base_unit TEXT, description TEXT, group_id INTEGER NOT NULL, energy_per_unit REAL, vegetarian INTEGER NOT NULL, vegan INTEGER NOT NULL, grams_per_deciliter REAL, grams_per_dimensionless REAL, version INTEGER NOT NULL);";
    }

    public static String getCreateIndexSql() {
        return "CREATE INDEX IF NOT EXISTS mm_ingredients_index ON mm_ingredients(_id);";
    }

    /**
     * Returns one {"id", "v"} object per row, e.g. [{"id":3,"v":2}], or an empty array when
     * getDatabase yields null.
     */
    public static JSONArray getIdVersions(Context context) {
        JSONArray idVersions;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db == null) {
            idVersions = new JSONArray();
        } else {
            Cursor cursor = db.query(true, "mm_ingredients", new String[]{"_id", "version"}, null, null, null, null, null, null);

            idVersions = new JSONArray();
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JSONObject idVersion = new JSONObject();
                try {
                    idVersion.put("id", cursor.getInt(0));
                    idVersion.put("v", cursor.getInt(1));
                } catch (JSONException ignored) {
                } finally {
                    // This runs in finally, so the object is added even if a put failed partway,
                    // holding only the keys set before the failure.
                    idVersions.put(idVersion);
                }
                cursor.moveToNext();
            }

            cursor.close();
        }

        return idVersions;
    }

    /**
     * Rewrites every column except _id for each entry in mm_ingredients_updated, matched by the
     * entry's id. An id with no stored row changes nothing, since update adds no rows. A missing
     * or empty array returns before any transaction opens.
     */
    public static void updateIngredients(SQLiteDatabase db, JSONObject response, Tracker tracker, Context context) {
        JSONArray ingredientsUpdated = response.optJSONArray("mm_ingredients_updated");
        if (ingredientsUpdated == null || ingredientsUpdated.length() == 0) {
            return;
        }

        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            for (int i = 0; i < ingredientsUpdated.length(); i++) {
                JSONObject ingredientUpdated = ingredientsUpdated.optJSONObject(i);

                cv.clear();
                String name = ingredientUpdated.optString("name");
                int version = ingredientUpdated.optInt("version");
                cv.put("name", name);
                cv.put("base_unit", ingredientUpdated.optString("base_unit"));
                cv.put("description", ingredientUpdated.optString("description"));
                cv.put("group_id", ingredientUpdated.optInt("group_id"));
                cv.put("energy_per_unit", ingredientUpdated.optDouble("energy_per_unit"));
                cv.put("vegetarian", ingredientUpdated.optInt("vegetarian"));
                cv.put("vegan", ingredientUpdated.optInt("vegan"));
                cv.put("grams_per_deciliter", ingredientUpdated.optDouble("grams_per_deciliter"));
                cv.put("grams_per_dimensionless", ingredientUpdated.optDouble("grams_per_dimensionless"));
                cv.put("version", version);
                // The id comes from optInt, so the concatenated clause holds only digits, e.g.
                // "_id = 42". A missing id gives "_id = 0".
                db.update("mm_ingredients", cv, "_id = " + ingredientUpdated.optInt("id"), null);

                Resources res = context.getResources();
                tracker.setScreenName(res.getString(R.string.mm_ga_screen_update_service));
                // Sends one analytics event per entry, with the ingredient name as action and the
                // version as label, e.g. "7". Each event goes out before the commit, so it stays
                // sent even if a later step throws and the writes roll back.
                tracker.send((new HitBuilders.EventBuilder())
                        .setCategory(res.getString(R.string.mm_ga_event_ingredients_category))
                        .setAction(name)
                        .setLabel(Integer.toString(version))
                        .build());
            }

            // Without this call, endTransaction rolls back every update made in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the "mm_ingredients_new" entries in one transaction, with the server id as _id (the
     * new recipes' lines name them by it).
     */
    public static void insertNewIngredients(SQLiteDatabase db, JSONObject response) {
        JSONArray ingredientsNew = response.optJSONArray("mm_ingredients_new");
        if (ingredientsNew == null || ingredientsNew.length() == 0) {
            return;
        }

        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            for (int i = 0; i < ingredientsNew.length(); i++) {
                JSONObject ingredientNew = ingredientsNew.optJSONObject(i);

                cv.clear();
                cv.put("_id", ingredientNew.optInt("id"));
                cv.put("name", ingredientNew.optString("name"));
                cv.put("base_unit", ingredientNew.optString("base_unit"));
                cv.put("description", ingredientNew.optString("description"));
                cv.put("group_id", ingredientNew.optInt("group_id"));
                cv.put("energy_per_unit", ingredientNew.optDouble("energy_per_unit"));
                cv.put("vegetarian", ingredientNew.optInt("vegetarian"));
                cv.put("vegan", ingredientNew.optInt("vegan"));
                cv.put("grams_per_deciliter", ingredientNew.optDouble("grams_per_deciliter"));
                cv.put("grams_per_dimensionless", ingredientNew.optDouble("grams_per_dimensionless"));
                cv.put("version", ingredientNew.optInt("version"));
                db.insert("mm_ingredients", null, cv);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all rows whose _id appears in mm_ingredients_deleted with a single statement, e.g.
     * ids 3 and 7 give "_id IN (3,7)". An entry without an id maps to 0.
     */
    public static void deleteIngredients(SQLiteDatabase db, JSONObject response) {
        JSONArray ingredientsDeleted = response.optJSONArray("mm_ingredients_deleted");
        if (ingredientsDeleted == null || ingredientsDeleted.length() == 0) {
            return;
        }

        db.beginTransaction();
        try {
            String[] ingredientIds = new String[ingredientsDeleted.length()];

            for (int i = 0; i < ingredientsDeleted.length(); i++) {
                JSONObject ingredientDeleted = ingredientsDeleted.optJSONObject(i);
                ingredientIds[i] = Integer.toString(ingredientDeleted.optInt("id"));
            }

            db.delete("mm_ingredients", "_id IN (" + TextUtils.join(",", ingredientIds) + ")", null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts every entry of mm_ingredients with its server id as _id, inside no transaction of
     * its own. The response must hold the array, because its length is read directly.
     * getJSONObject throws JSONException for an element that is not an object, and rows inserted
     * before that point remain unless the caller rolls back.
     */
    public static void insertAllIngredients(SQLiteDatabase db, JSONObject response) throws JSONException {
        JSONArray ingredients = response.optJSONArray("mm_ingredients");

        ContentValues cv = new ContentValues();
        for (int i = 0; i < ingredients.length(); i++) {
            JSONObject ingredient = ingredients.getJSONObject(i);

            cv.clear();
            cv.put("_id", ingredient.optInt("id"));
            cv.put("name", ingredient.optString("name"));
            cv.put("base_unit", ingredient.optString("base_unit"));
            cv.put("description", ingredient.optString("description"));
            cv.put("group_id", ingredient.optInt("group_id"));
            cv.put("energy_per_unit", ingredient.optDouble("energy_per_unit"));
            cv.put("vegetarian", ingredient.optInt("vegetarian"));
            cv.put("vegan", ingredient.optInt("vegan"));
            cv.put("grams_per_deciliter", ingredient.optDouble("grams_per_deciliter"));
            cv.put("grams_per_dimensionless", ingredient.optDouble("grams_per_dimensionless"));
            cv.put("version", ingredient.optInt("version"));
            // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a constraint,
            // such as a repeated _id, so such an entry is skipped without notice.
            db.insert("mm_ingredients", null, cv);
        }
    }

}
