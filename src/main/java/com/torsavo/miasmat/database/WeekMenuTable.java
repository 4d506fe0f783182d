/*
 * Creates and fills the mm_week_menu table of numbered names from the "mm_week_menu" JSON array,
 * and builds an index statement on its _id column.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeekMenuTable {
    public static String createTable(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append("mm_week_menu").append(" (");
        sqlCommand.append("_id").append(" INTEGER PRIMARY KEY NOT NULL, ");
        sqlCommand.append("name").append(" TEXT NOT NULL");
        sqlCommand.append(");");

        return sqlCommand.toString();
    }

    public static String createIndex(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE INDEX IF NOT EXISTS ").append("mm_week_menu").append("_index ON ").append("mm_week_menu").append("(").append("_id").append(");");

        return sqlCommand.toString();
    }

    /**
     * Each row's JSON "id" becomes the _id column. This runs without its own transaction and
     * throws JSONException for a non-object element.
     */
    public static void insertWeekMenu(SQLiteDatabase db, JSONObject data) throws JSONException {
        JSONArray jsonRows = data.optJSONArray("mm_week_menu");
        ContentValues values = new ContentValues();
        for(int i = 0; i < jsonRows.length(); i++){
            JSONObject row = jsonRows.getJSONObject(i);
            values.clear();
            values.put("_id", row.optInt("id"));
            values.put("name", row.optString("name"));
            db.insert("mm_week_menu", null, values);
        }
    }
}
