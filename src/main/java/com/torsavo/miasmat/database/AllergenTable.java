/*
 * Reads and writes the mm_allergens table. The lookup methods open the database through
 * DatabaseManager and turn query cursors into arrays or maps, while replaceAll and insertAll load
 * rows from the mm_allergens array of a JSON import. The name lookup for one ingredient joins
 * through mm_allergen_in_ingredient and mm_ingredients. AllergenNamesTask runs that join on a
 * background thread and hands the result to an AllergenNamesListener on the main thread.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergenTable
{
    public static String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS mm_allergens (" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "name TEXT NOT NULL, " +
                "description TEXT);";
    }

    public static String createIndexSql()
    {
        return "CREATE INDEX IF NOT EXISTS mm_allergens_index " +
            "ON mm_allergens(_id);";
    }

    /**
     * Returns every allergen name sorted by name, or an empty array when DatabaseManager gives no
     * database. The cursor position serves as the array index, so the array keeps query order.
     */
    public static String[] getAllergenNames(Context context)
    {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        String[] allergens;

        if (db == null)
        {
            allergens = new String[0];
        }
        else
        {
            Cursor cursor = db.rawQuery("SELECT name FROM mm_allergens ORDER BY name", null);

            allergens = new String[cursor.getCount()];
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                allergens[cursor.getPosition()] = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return allergens;
    }

    public static String[] getAllergenNamesForIngredient(Context context, int ingredientId)
    {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        String[] allergens = null;

        // A missing database or a negative id gives an empty array, but a query that matches no
        // rows leaves allergens null, so callers must handle both results.
        if (db == null || ingredientId < 0)
        {
            allergens = new String[0];
        }
        else
        {
            // DISTINCT drops a name that appears more than once when an ingredient is linked to
            // the same allergen several times.
            String sql = "SELECT DISTINCT allergen.name " +
                            "FROM mm_allergens AS allergen " +
                            "INNER JOIN mm_allergen_in_ingredient AS ai " +
                                " ON ai.allergen_id = allergen._id " +
                            "INNER JOIN mm_ingredients AS ingredient " +
                                " ON ingredient._id = ai.ingredient_id " +
                            "WHERE ingredient._id = " + ingredientId;
            Cursor cursor = db.rawQuery(sql, null);

            if(cursor.getCount() == 0)
            {
                cursor.close();
            }
            else
            {
                allergens = new String[cursor.getCount()];
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    allergens[cursor.getPosition()] = cursor.getString(0);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return allergens;
    }

    /**
     * Maps each allergen name to its _id; if two rows share a name, the row read last wins.
     * Without a database the map is empty.
     */
    public static HashMap<String, Integer> getAllergenIdMap(Context context)
    {
        HashMap<String, Integer> allergenMap;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db == null)
        {
            allergenMap = new HashMap<>();
        }
        else
        {
            Cursor cursor = db.rawQuery("SELECT name, _id FROM mm_allergens", null);

            allergenMap = new HashMap<>(16);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                allergenMap.put(cursor.getString(0), cursor.getInt(1));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return allergenMap;
    }

    /**
     * Swaps the whole table for the imported list in one transaction. A missing or empty array
     * returns early and keeps the current rows, and a failure also rolls back the delete.
     */
    public static void replaceAll(SQLiteDatabase db, JSONObject importObject)
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_allergens");

        if (jsonEntries == null || jsonEntries.length() == 0)
        {
            return;
        }

        ContentValues values = new ContentValues();
        db.beginTransaction();

        try
        {
            db.delete("mm_allergens", null, null);
            for (int i = 0; i < jsonEntries.length(); i++)
            {
                JSONObject jsonObject = jsonEntries.optJSONObject(i);
                values.clear();
                // The JSON key is "id" while the column is _id; optString stores an empty string,
                // not NULL, when a name or description is absent.
                values.put("_id", jsonObject.optInt("id"));
                values.put("name", jsonObject.optString("name"));
                values.put("description", jsonObject.optString("description"));

                db.insert("mm_allergens", null, values);
            }

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Appends without deleting and without a transaction of its own; synchronized locks on the
     * AllergenTable class, so two calls cannot interleave their inserts.
     */
    public synchronized static void insertAll(SQLiteDatabase db, JSONObject importObject) throws JSONException
    {
        JSONArray items = importObject.optJSONArray("mm_allergens");

        ContentValues values = new ContentValues();
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject jsonObject = items.getJSONObject(i);
            values.clear();
            values.put("_id", jsonObject.optInt("id"));
            values.put("name", jsonObject.optString("name"));
            values.put("description", jsonObject.optString("description"));
            db.insert("mm_allergens", null, values);
        }
    }

    /**
     * Holds the context and ingredient id until it runs, then queries off the main thread; the
     * array passed to the listener is null when the ingredient has no allergens.
     */
    public static class AllergenNamesTask extends AsyncTask<Void, Void, String[]>
    {
        private Context context;
        private int ingredientId;
        private AllergenNamesListener listener;

        public AllergenNamesTask(Context context, int ingredientId, AllergenNamesListener listener)
        {
            this.context = context;
            this.ingredientId = ingredientId;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params)
        {
            return getAllergenNamesForIngredient(this.context, this.ingredientId);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String[] allergens)
        {
            this.listener.onNamesLoaded(allergens);
        }
    }

    /**
     * Receives the names loaded by AllergenNamesTask, called from onPostExecute on the main
     * thread.
     */
    public interface AllergenNamesListener
    {
        void onNamesLoaded(String[] allergens);
    }
}
