/*
 * Links posts to term taxonomy entries in wp_term_relationships, one row per (object_id,
 * term_taxonomy_id) pair. Rows come from the "wp_term_relationships" JSON array.
 * insertTermRelationships adds them, and replaceTermRelationships refreshes the links of the posts
 * it names. deleteDeletedRecipeRelationships removes the links of posts that belong to deleted
 * recipes by looking those posts up in wp_posts.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpTermRelationshipsTable {
    public static String createTable(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append("wp_term_relationships").append(" (");
        sqlCommand.append("object_id").append(" INTEGER NOT NULL, ");
        sqlCommand.append("term_taxonomy_id").append(" INTEGER NOT NULL, ");
        // The composite key lets a post carry many terms but each pair only once, so a repeated
        // pair makes that row's insert fail.
        sqlCommand.append("PRIMARY KEY (").append("object_id").append(", ").append("term_taxonomy_id").append(")");
        sqlCommand.append(");");

        return sqlCommand.toString();
    }

    public static String createIndex(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE INDEX IF NOT EXISTS ")
                .append("wp_term_relationships").append("_index ON ").append("wp_term_relationships")
                .append("(").append("object_id").append(", ").append("term_taxonomy_id")
                .append(");");

        return sqlCommand.toString();
    }

    /**
     * Absent or empty input does nothing. Each incoming post first loses all its links and then
     * gets exactly the listed pairs, so a term left out of the payload is dropped for that post.
     * Both steps commit together or not at all.
     */
    public static void replaceTermRelationships(SQLiteDatabase db, JSONObject data){
        JSONArray jsonRows = data.optJSONArray("wp_term_relationships");
        if(jsonRows == null || jsonRows.length() == 0){
            return;
        }
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try{
            // Remove the existing relationships of every incoming post before inserting the new ones
            String[] postIds = new String[jsonRows.length()];
            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                postIds[i] = Integer.toString(row.optInt("object_id"));
            }
            // For example, rows (3,10), (3,11) and (8,10) give "(3,3,8)", which clears every link
            // of posts 3 and 8 before the three pairs go back in.
            String where = "(" + TextUtils.join(",", postIds) + ")";
            db.delete("wp_term_relationships", "object_id" + " IN " + where, null);

            for(int i = 0; i < jsonRows.length(); i++){
                JSONObject row = jsonRows.optJSONObject(i);
                values.clear();
                values.put("object_id", row.optInt("object_id"));
                values.put("term_taxonomy_id", row.optInt("term_taxonomy_id"));
                db.insert("wp_term_relationships", null, values);
            }
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * The subquery maps recipe ids to post _id values in wp_posts, so it finds links only while
     * those posts still exist, which means WpPostsTable.deleteDeletedRecipePosts has to come after
     * this. For example, recipe 4 with posts 20 and 21 removes every link whose object_id is 20 or
     * 21.
     */
    public static void deleteDeletedRecipeRelationships(SQLiteDatabase db, JSONObject data){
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
            String joinedRecipeIds = TextUtils.join(",", recipeIds);
            String query = "DELETE FROM "
                    + "wp_term_relationships" + " WHERE "
                    + "object_id" + " IN "
                    + "(SELECT " + "_id" + " FROM " + "wp_posts" + " WHERE " + "recipe_id" + " IN (" + joinedRecipeIds + "))";
            db.execSQL(query);
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * Plain inserts with no transaction of their own. A non-object element throws JSONException.
     */
    public static void insertTermRelationships(SQLiteDatabase db, JSONObject data) throws JSONException {
        JSONArray jsonRows = data.optJSONArray("wp_term_relationships");
        ContentValues values = new ContentValues();
        for(int i = 0; i < jsonRows.length(); i++){
            JSONObject row = jsonRows.getJSONObject(i);
            values.clear();
            values.put("object_id", row.optInt("object_id"));
            values.put("term_taxonomy_id", row.optInt("term_taxonomy_id"));
            db.insert("wp_term_relationships", null, values);
        }
    }
}
