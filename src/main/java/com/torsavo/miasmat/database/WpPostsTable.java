/*
 * Mirrors post rows in the local wp_posts table from JSON payloads, each with a post id, owning
 * recipe, date and name. insertPosts adds a full set, and replacePosts refreshes the posts of the
 * recipes named in an update. deleteDeletedRecipePosts drops the posts of recipes listed under
 * "mm_recipes_deleted". The recipe_id index covers the column that both delete paths filter on.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpPostsTable {
    public static String createTable(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append("wp_posts").append(" (");
        sqlCommand.append("_id").append(" INTEGER PRIMARY KEY NOT NULL, ");
        sqlCommand.append("recipe_id").append(" INTEGER NOT NULL, ");
        sqlCommand.append("post_date").append(" TEXT NOT NULL, ");
        sqlCommand.append("post_name").append(" TEXT NOT NULL");
        sqlCommand.append(");");

        return sqlCommand.toString();
    }

    public static String createIndex(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE INDEX IF NOT EXISTS ").append("wp_posts").append("_index ON ").append("wp_posts").append("(").append("recipe_id").append(");");

        return sqlCommand.toString();
    }

    /**
     * An absent or empty array leaves the table untouched. The delete and the inserts share one
     * transaction, so a failure part-way restores the previous posts of those recipes.
     */
    public static void replacePosts(SQLiteDatabase db, JSONObject data){
        JSONArray jsonRows = data.optJSONArray("wp_posts");
        if(jsonRows == null || jsonRows.length() == 0){
            return;
        }
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try{
            // Remove the existing posts of every incoming recipe before inserting the new ones
            String[] recipeIds = new String[jsonRows.length()];
            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                recipeIds[i] = Integer.toString(row.optInt("recipe_id"));
            }
            // The ids come from optInt, so the IN list holds only integers. For example, rows with
            // recipe_id 5, 5 and 9 give "(5,5,9)", and the repeated id does no harm inside IN.
            String where = "(" + TextUtils.join(",", recipeIds) + ")";
            db.delete("wp_posts", "recipe_id" + " IN " + where, null);

            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                values.clear();
                // The post id is read from the upper-case JSON key "ID", unlike the lower-case
                // keys beside it.
                values.put("_id", row.optInt("ID"));
                values.put("recipe_id", row.optInt("recipe_id"));
                values.put("post_date", row.optString("post_date"));
                values.put("post_name", row.optString("post_name"));
                db.insert("wp_posts", null, values);
            }
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * Deleted recipes arrive as objects with an "id" key.
     * WpTermRelationshipsTable.deleteDeletedRecipeRelationships finds its rows through wp_posts,
     * so it has to run before this method removes those posts, or it matches nothing.
     */
    public static void deleteDeletedRecipePosts(SQLiteDatabase db, JSONObject data){
        JSONArray jsonRows = data.optJSONArray("mm_recipes_deleted");
        if(jsonRows == null || jsonRows.length() == 0){
            return;
        }
        db.beginTransaction();
        try{
            String[] recipeIds = new String[jsonRows.length()];
            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                recipeIds[i] = Integer.toString(row.optInt("id"));
            }
            String where = "(" + TextUtils.join(",", recipeIds) + ")";

            db.delete("wp_posts", "recipe_id" + " IN " + where, null);
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * Plain inserts with no transaction and no delete. A non-object element throws JSONException.
     */
    public static void insertPosts(SQLiteDatabase db, JSONObject data) throws JSONException {
        JSONArray jsonRows = data.optJSONArray("wp_posts");
        ContentValues values = new ContentValues();
        for(int i = 0; i < jsonRows.length(); i++){
            JSONObject row = jsonRows.getJSONObject(i);
            values.clear();
            values.put("_id", row.optInt("ID"));
            values.put("recipe_id", row.optInt("recipe_id"));
            values.put("post_date", row.optString("post_date"));
            values.put("post_name", row.optString("post_name"));
            db.insert("wp_posts", null, values);
        }
    }
}
