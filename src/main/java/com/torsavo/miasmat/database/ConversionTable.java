/*
 * Stores unit conversion factors, one per pair of units, filled from the mm_conversions array of a
 * JSON import. getConversionFactors flattens the table into a map for lookups. replaceAll swaps
 * the whole table in one transaction, and insertAll appends rows inside the caller's transaction.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversionTable
{
    public static String createTableSql()
    {
        // The composite primary key allows one row per from/to pair, so db.insert returns -1 and
        // skips a row that repeats a pair.
        return "CREATE TABLE IF NOT EXISTS mm_conversions (" +
                "convert_from TEXT NOT NULL, " +
                "convert_to TEXT NOT NULL, " +
                "type TEXT, " +
                "factor REAL, " +
                "PRIMARY KEY (convert_from, convert_to));";
    }

    /**
     * Keys are the two unit names joined with no separator, so a row converting "g" to "kg" with
     * factor 0.001 is stored under "gkg"; callers must build keys the same way. The capacity is
     * twice the row count, which keeps the map below its load factor.
     */
    public static HashMap<String, Float> getConversionFactors(Context context)
    {
        HashMap<String, Float> conversionFactorsMap;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db == null)
        {
            conversionFactorsMap = new HashMap<>();
        }
        else
        {
            Cursor cursor = db.rawQuery("SELECT convert_from, convert_to, factor FROM mm_conversions", null);

            conversionFactorsMap = new HashMap<>(cursor.getCount() * 2);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                conversionFactorsMap.put(cursor.getString(0) + cursor.getString(1), cursor.getFloat(2));

                cursor.moveToNext();
            }
            cursor.close();
        }

        return conversionFactorsMap;
    }

    /**
     * A missing or empty array keeps the current conversions; otherwise every row is deleted and
     * the list re-inserted atomically.
     */
    public static void replaceAll(SQLiteDatabase db, JSONObject importObject)
    {
        JSONArray jsonEntries = importObject.optJSONArray("mm_conversions");

        if (jsonEntries == null || jsonEntries.length() == 0)
        {
            return;
        }

        ContentValues values = new ContentValues();
        db.beginTransaction();

        try
        {
            db.delete("mm_conversions", null, null);

            for (int i = 0; i < jsonEntries.length(); i++)
            {
                JSONObject jsonObject = jsonEntries.optJSONObject(i);
                values.clear();
                values.put("convert_from", jsonObject.optString("convert_from"));
                values.put("convert_to", jsonObject.optString("convert_to"));
                values.put("type", jsonObject.optString("type"));
                // optDouble yields NaN when factor is absent.
                values.put("factor", jsonObject.optDouble("factor"));

                db.insert("mm_conversions", null, values);
            }

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * No delete and no transaction here, so it expects an empty table and the caller's open
     * transaction.
     */
    public static void insertAll(SQLiteDatabase db, JSONObject importObject) throws JSONException
    {
        JSONArray jsonConversions = importObject.optJSONArray("mm_conversions");
        ContentValues values = new ContentValues();
        for(int i = 0; i < jsonConversions.length(); i++)
        {
            JSONObject jsonObject = jsonConversions.getJSONObject(i);
            values.clear();
            values.put("convert_from", jsonObject.optString("convert_from"));
            values.put("convert_to", jsonObject.optString("convert_to"));
            values.put("type", jsonObject.optString("type"));
            values.put("factor", jsonObject.optDouble("factor"));

            db.insert("mm_conversions", null, values);

        }
    }
}
