/*
 * Holds the recipe difficulty names in mm_recipe_difficulties, a one-column table whose text is
 * its own primary key. The names are read back as a String array. They are replaced wholesale from
 * a server reply in one transaction, or inserted from a full list without one.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeDifficultyTable {

    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS mm_recipe_difficulties (difficulty TEXT PRIMARY KEY NOT NULL);";
    }

    /**
     * Returns the names in cursor order, in an array sized by getCount, or an empty array when
     * getDatabase yields null.
     */
    public static String[] getDifficulties(Context context) {
        String[] difficulties;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db == null) {
            difficulties = new String[0];
        } else {
            Cursor cursor = db.rawQuery("SELECT difficulty FROM mm_recipe_difficulties", null);

            difficulties = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; !cursor.isAfterLast(); i++) {
                difficulties[i] = cursor.getString(0);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return difficulties;
    }

    /**
     * A missing or empty array returns early, so the old names stay. Otherwise every row is
     * deleted and the new ones inserted, and a failure rolls back the delete and the inserts
     * together.
     */
    public static void replaceDifficulties(SQLiteDatabase db, JSONObject response) {
        JSONArray recipeDifficulties = response.optJSONArray("mm_recipe_difficulties");
        if (recipeDifficulties == null || recipeDifficulties.length() == 0) {
            return;
        }

        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            db.delete("mm_recipe_difficulties", null, null);

            for (int i = 0; i < recipeDifficulties.length(); i++) {
                JSONObject recipeDifficulty = recipeDifficulties.optJSONObject(i);

                cv.clear();
                cv.put("difficulty", recipeDifficulty.optString("difficulty"));
                // A repeated name breaks the primary key, so insert returns -1 and the duplicate
                // is dropped without an exception.
                db.insert("mm_recipe_difficulties", null, cv);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The response must hold the mm_recipe_difficulties array, and an element that is not an
     * object throws JSONException partway through.
     */
    public static void insertDifficulties(SQLiteDatabase db, JSONObject response) throws JSONException {
        JSONArray difficulties = response.optJSONArray("mm_recipe_difficulties");

        ContentValues cv = new ContentValues();
        for (int i = 0; i < difficulties.length(); i++) {
            JSONObject difficulty = difficulties.getJSONObject(i);

            cv.clear();
            cv.put("difficulty", difficulty.optString("difficulty"));
            db.insert("mm_recipe_difficulties", null, cv);
        }
    }

}
