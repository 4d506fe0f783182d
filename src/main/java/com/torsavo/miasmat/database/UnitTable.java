/*
 * Stores units in the SQLite table mm_units, each with a name key, a unit label, a dimension type
 * and a dont_show_limit, and reads them back as a map from unit label to UnitSetup.Dimension. Rows
 * arrive as JSON objects in the "mm_units" array of a payload. replaceUnits swaps the whole table
 * for them inside its own transaction, while insertUnits only adds rows and leaves the transaction
 * to its caller. Reads get their database from DatabaseManager.getDatabase.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsavo.miasmat.util.UnitSetup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitTable {
    public static String createTable(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append("mm_units").append(" (");
        sqlCommand.append("name").append(" TEXT PRIMARY KEY NOT NULL, ");
        sqlCommand.append("unit").append(" TEXT, ");
        sqlCommand.append("type").append(" TEXT NOT NULL, ");
        sqlCommand.append("dont_show_limit").append(" REAL");
        sqlCommand.append(");");

        return sqlCommand.toString();
    }

    /**
     * Returns an empty map when DatabaseManager yields no database. Each row maps its unit column,
     * not its name, to a Dimension, so a later row with the same unit overwrites an earlier one.
     */
    public static HashMap<String, UnitSetup.Dimension> getUnitDimensions(Context context){
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null){
            return new HashMap<>();
        }
        String query = "SELECT " + "unit" + ", " + "type" + " FROM " + "mm_units";
        Cursor cursor = db.rawQuery(query, null);
        HashMap<String, UnitSetup.Dimension> result = new HashMap<>(cursor.getCount() * 2);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            String type = cursor.getString(1);
            switch (type){
                case "volume":
                    result.put(cursor.getString(0), UnitSetup.Dimension.volume);
                    break;
                case "mass":
                    result.put(cursor.getString(0), UnitSetup.Dimension.mass);
                    break;
                case "dimensionless":
                    result.put(cursor.getString(0), UnitSetup.Dimension.dimensionless);
                    break;
                // Any type other than the three known strings stops the read, and the cursor is
                // closed first so the exception does not leave it open.
                default:
                    cursor.close();
                    throw new RuntimeException("Unknown dimension type: " + type);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * An absent or empty array returns before the transaction starts, so the stored units stay as
     * they are instead of being wiped. Otherwise every row is deleted and the new ones are
     * inserted in one transaction, and an exception before setTransactionSuccessful rolls the
     * delete back as well.
     */
    public static void replaceUnits(SQLiteDatabase db, JSONObject data){
        JSONArray jsonRows = data.optJSONArray("mm_units");
        if(jsonRows == null || jsonRows.length() == 0){
            return;
        }
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try{
            db.delete("mm_units", null, null);
            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                values.clear();
                values.put("name", row.optString("name"));
                values.put("unit", row.optString("unit"));
                values.put("type", row.optString("type"));
                values.put("dont_show_limit", row.optDouble("dont_show_limit"));
                db.insert("mm_units", null, values);
            }
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * Adds rows without a transaction or a delete, so atomicity is up to the caller. A non-object
     * element makes getJSONObject throw JSONException.
     */
    public static void insertUnits(SQLiteDatabase db, JSONObject data) throws JSONException {
        JSONArray jsonRows = data.optJSONArray("mm_units");
        ContentValues values = new ContentValues();
        for(int i = 0; i < jsonRows.length(); i++){
            JSONObject row = jsonRows.getJSONObject(i);
            values.clear();
            values.put("name", row.optString("name"));
            values.put("unit", row.optString("unit"));
            values.put("type", row.optString("type"));
            values.put("dont_show_limit", row.optDouble("dont_show_limit"));
            db.insert("mm_units", null, values);
        }
    }
}
