/*
 * Reads and writes the local copy of the "wp_terms" table, which holds term ids and names, and
 * reads each term's taxonomy and parent from "wp_term_taxonomy" by joining on term_id. The lookups
 * start from the category named RECIPES_CATEGORY. Its child categories are then found by parent
 * id, and flat name lists of recipe categories and of tags are built. Two writers fill the table
 * from a JSON "wp_terms" array: replaceAllTerms swaps the whole contents in one transaction, and
 * insertTerms adds rows without deleting. Each query returns an empty array when no database is
 * available.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsavo.miasmat.dao.categorytree.Category;
import com.torsavo.miasmat.util.TextFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpTermsTable {

    /**
     * Only id and name are stored here. Taxonomy and parent come from the join with
     * TERM_TAXONOMY_TABLE in the finders below.
     */
    public static String createTableSql() {
        return "" +
                "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                ID       + " INTEGER PRIMARY KEY NOT NULL, " +
                NAME     + " TEXT NOT NULL" +
                ");";
    }

    public static String createIndexSql() {
        return "" +
                "CREATE INDEX IF NOT EXISTS " + INDEX + " ON " + TABLE + "(" + ID + ");";
    }

    /**
     * Looks up the category term whose name equals RECIPES_CATEGORY and reads only the first
     * matching row. Returns null when no database is available or no such category exists.
     */
    public static Category findRecipesCategory(final Context context) {
        Category category = null;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db != null) {
            String rawQuery = "" +
                    "SELECT " +
                    "t." + ID + ", " +
                    "t." + NAME + ", " +
                    "tt.parent " +
                    "FROM " + TABLE + " AS t " +
                    " INNER JOIN " + TERM_TAXONOMY_TABLE + " AS tt " +
                    " ON t." + ID + " = tt. " + ID +
                    " WHERE tt." + TAXONOMY + " = \"category\" " +
                    "AND t." + NAME + " = \"" + RECIPES_CATEGORY + "\"";
            Cursor cCategories = db.rawQuery(rawQuery, null);

            // Column order id, name, parent matches the SELECT list above. No matching row leaves
            // category null.
            if (cCategories.moveToFirst()) {
                category = new Category(
                        cCategories.getInt(0),
                        cCategories.getString(1),
                        cCategories.getInt(2));
            }

            cCategories.close();
        }

        return category;
    }

    /**
     * Returns every category whose parent is one of parentIds, in the order the cursor yields
     * them. A null or empty parentIds, or a missing database, gives an empty array without running
     * a query.
     */
    public static Category[] findSubcategories(final Context context, final int[] parentIds) {
        Category[] subcategories;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db != null && parentIds != null && parentIds.length != 0) {
            String rawQuery = "" +
                    "SELECT " +
                    "t." + ID + ", " +
                    "t." + NAME + ", " +
                    "tt.parent FROM " +
                    TABLE + " AS t " +
                    "INNER JOIN " + TERM_TAXONOMY_TABLE + " AS tt " +
                    " ON tt." + ID + " = t." + ID +
                    " WHERE tt." + TAXONOMY + " = \"category\" " +
                    "AND tt.parent IN ";
            // The query ends with "IN ", so it relies on formatIntArray producing a parenthesised
            // SQL list of the ids.
            rawQuery += TextFormatter.formatIntArray(parentIds);

            Cursor cSubcategories = db.rawQuery(rawQuery, null);

            // Each row is stored at the cursor's own position, 0 to count-1, so the array is
            // exactly full. An empty result makes moveToFirst fail and isAfterLast true, so the
            // loop does not run and the array has length 0.
            subcategories = new Category[ cSubcategories.getCount() ];

            cSubcategories.moveToFirst();
            while(!cSubcategories.isAfterLast()) {
                subcategories[ cSubcategories.getPosition() ] = new Category(
                    cSubcategories.getInt(0),
                    cSubcategories.getString(1),
                    cSubcategories.getInt(2));

                cSubcategories.moveToNext();
            }

            cSubcategories.close();
        } else {
            subcategories = new Category[0];
        }

        return subcategories;
    }

    /**
     * Builds sorted names of the direct child categories of the category whose name equals the
     * same string as RECIPES_CATEGORY. It uses a subquery on the name, not a join on the parent
     * row.
     */
    public static String[] findRecipeCategoryNames(final Context context) {
        String[] categoryNames;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db == null) {
            categoryNames = new String[0];
        } else {
            String rawQuery = "" +
                    "SELECT t." + NAME + " " +
                    "FROM " + TABLE + " AS t " +
                    "INNER JOIN " + TERM_TAXONOMY_TABLE + " AS tt " +
                    " ON tt." + ID + " = t." + ID +
                    " WHERE tt." + TAXONOMY + " = \"category\" " +
                    "AND tt.parent IN ( " +
                    "SELECT " + ID + " FROM " + TABLE + " WHERE " + NAME + " = \"Oppskrifter\") " +
                    "ORDER BY t." + NAME;

            Cursor cCategories = db.rawQuery(rawQuery, null);

            categoryNames = new String[ cCategories.getCount() ];

            cCategories.moveToFirst();
            while(!cCategories.isAfterLast()) {
                categoryNames[ cCategories.getPosition() ] = cCategories.getString(0);
                cCategories.moveToNext();
            }

            cCategories.close();
        }

        return categoryNames;
    }

    /**
     * Tags are the terms whose taxonomy is "post_tag". Their names are returned sorted, one entry
     * per joined row.
     */
    public static String[] findTagNames(final Context context) {
        String[] tagNames;

        SQLiteDatabase db = DatabaseManager.getDatabase(context);

        if (db == null) {
            tagNames = new String[0];
        } else {
            String rawQuery = "" +
                    "SELECT t." + NAME + " " +
                    "FROM " + TABLE + " AS t " +
                    "INNER JOIN " + TERM_TAXONOMY_TABLE + " AS tt " +
                    " ON tt." + ID + " = t." + ID +
                    " WHERE tt." + TAXONOMY + " = \"post_tag\" " +
                    "ORDER BY t." + NAME;

            Cursor cTags = db.rawQuery(rawQuery, null);

            tagNames = new String[ cTags.getCount() ];

            cTags.moveToFirst();
            while(!cTags.isAfterLast()) {
                tagNames[ cTags.getPosition() ] = cTags.getString(0);
                cTags.moveToNext();
            }

            cTags.close();
        }

        return tagNames;
    }

    /**
     * Replaces the whole table with the "wp_terms" array from jResponse.
     */
    public static void replaceAllTerms(SQLiteDatabase mDb, JSONObject jResponse) {
        JSONArray jTerms = jResponse.optJSONArray("wp_terms");

        // A missing or empty array returns before the delete, so the existing rows are kept and
        // not wiped.
        if(jTerms == null || jTerms.length() == 0)
            return;

        ContentValues cValues = new ContentValues();

        // The delete and all inserts commit together. If an exception escapes the loop,
        // endTransaction runs without setTransactionSuccessful and the old rows are restored.
        mDb.beginTransaction();
        try {
            mDb.delete(TABLE, null, null);

            JSONObject jTerm;

            for(int n = 0; n < jTerms.length(); n++) {
                jTerm = jTerms.optJSONObject(n);

                cValues.clear();
                // Missing fields become term_id 0 and an empty name through optInt and optString.
                cValues.put(WpTermsTable.ID,     jTerm.optInt("term_id"));
                cValues.put(WpTermsTable.NAME,   jTerm.optString("name"));

                mDb.insert(TABLE, null, cValues);
            }

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Appends rows without a transaction or a prior delete. SQLiteDatabase.insert returns -1
     * instead of throwing when a term_id already exists, so duplicates are skipped silently. An
     * element that is not a JSON object makes getJSONObject throw JSONException.
     */
    public static void insertTerms(final SQLiteDatabase db, final JSONObject jUpdate) throws  JSONException {
        JSONArray jWpTerms = jUpdate.optJSONArray("wp_terms");

        JSONObject jTerm;
        ContentValues cWpTerms = new ContentValues();

        for(int n = 0; n < jWpTerms.length(); n++) {
            jTerm = jWpTerms.getJSONObject(n);

            cWpTerms.clear();
            cWpTerms.put(WpTermsTable.ID,     jTerm.optInt("term_id"));
            cWpTerms.put(WpTermsTable.NAME,   jTerm.optString("name"));

            db.insert(TABLE, null, cWpTerms);
        }
    }


    /**
     * Package-visible so other classes in the database package can reuse the name.
     * findRecipeCategoryNames repeats the same string as a literal.
     */
    static final String RECIPES_CATEGORY = "Oppskrifter";
    private static final String TABLE           = "wp_terms";
    private static final String ID              = "term_id";
    private static final String NAME            = "name";

    private static final String TERM_TAXONOMY_TABLE = "wp_term_taxonomy";
    private static final String TAXONOMY        = "taxonomy";

    private static final String INDEX           = TABLE + "_index";

}
