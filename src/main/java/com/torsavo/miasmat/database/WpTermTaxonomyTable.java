/*
 * Holds term taxonomy entries in wp_term_taxonomy, each keyed by term_taxonomy_id with a term,
 * taxonomy name, parent and count, filled from the "wp_term_taxonomy" JSON array.
 * insertTermTaxonomies adds rows. replaceTermTaxonomies discards the whole table and rewrites it,
 * so each replacing payload has to carry the complete set. createIndex builds an index over
 * term_id and term_taxonomy_id.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpTermTaxonomyTable {
    public static String createTable(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append("wp_term_taxonomy").append(" (");
        sqlCommand.append("term_taxonomy_id").append(" INTEGER PRIMARY KEY NOT NULL, ");
        sqlCommand.append("term_id").append(" INTEGER NOT NULL, ");
        sqlCommand.append("taxonomy").append(" TEXT NOT NULL, ");
        sqlCommand.append("parent").append(" INTEGER NOT NULL, ");
        sqlCommand.append("count").append(" INTEGER NOT NULL");

        sqlCommand.append(");");

        return sqlCommand.toString();
    }

    public static String createIndex(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE INDEX IF NOT EXISTS ")
                .append("wp_term_taxonomy").append("_index ON ").append("wp_term_taxonomy")
                .append("(").append("term_id").append(", ").append("term_taxonomy_id")
                .append(");");

        return sqlCommand.toString();
    }

    /**
     * An absent or empty array returns before the delete, so the current entries survive a payload
     * without taxonomies. The delete and all inserts run in one transaction, so an exception
     * part-way rolls back to the previous set.
     */
    public static void replaceTermTaxonomies(SQLiteDatabase db, JSONObject data){
        JSONArray jsonRows = data.optJSONArray("wp_term_taxonomy");
        if(jsonRows == null || jsonRows.length() == 0){
            return;
        }
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try{
            db.delete("wp_term_taxonomy", null, null);

            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                values.clear();
                // term_taxonomy_id is the primary key, so a repeated id in the payload makes that
                // later row's insert fail and the first one stays.
                values.put("term_taxonomy_id", row.optInt("term_taxonomy_id"));
                values.put("term_id", row.optInt("term_id"));
                values.put("taxonomy", row.optString("taxonomy"));
                values.put("parent", row.optInt("parent"));
                values.put("count", row.optInt("count"));
                db.insert("wp_term_taxonomy", null, values);
            }
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * No transaction and no delete here; atomicity is left to the caller. A non-object element
     * throws JSONException.
     */
    public static void insertTermTaxonomies(SQLiteDatabase db, JSONObject data) throws JSONException {
        JSONArray jsonRows = data.optJSONArray("wp_term_taxonomy");
        ContentValues values = new ContentValues();
        for(int i = 0; i < jsonRows.length(); i++){
            JSONObject row = jsonRows.getJSONObject(i);
            values.clear();
            values.put("term_taxonomy_id", row.optInt("term_taxonomy_id"));
            values.put("term_id", row.optInt("term_id"));
            values.put("taxonomy", row.optString("taxonomy"));
            values.put("parent", row.optInt("parent"));
            values.put("count", row.optInt("count"));
            db.insert("wp_term_taxonomy", null, values);
        }
    }
}
