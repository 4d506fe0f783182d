/*
 * Manages the mm_shop_groups table of id and name pairs. It creates the table and index, reads a
 * single name or every name, and fills the table from server JSON. Filling either replaces all
 * rows inside a transaction or simply inserts. ShopGroupNameLoadTask runs the single-name lookup
 * on a background thread and hands the name to its listener on the main thread.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopGroupTable {

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS mm_shop_groups "
                + "(_id INTEGER PRIMARY KEY NOT NULL, "
                + "shop_group_name TEXT NOT NULL);";
    }

    public static String createIndexSql() {
        return "CREATE INDEX IF NOT EXISTS mm_shop_groups_index ON mm_shop_groups(_id);";
    }

    /**
     * Private and reached only through ShopGroupNameLoadTask. It returns null when there is no
     * database or the id is negative; the id is concatenated into the SQL text.
     */
    private static String queryShopGroupName(Context context, int id) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null || id < 0) {
            return null;
        }

        String query = "SELECT shop_group_name FROM mm_shop_groups WHERE _id = " + id;
        Cursor csr = db.rawQuery(query, null);

        csr.moveToFirst();

        String result = csr.getString(0);
        csr.close();
        return result;
    }

    /**
     * Maps each group id to its name. It returns an empty SparseArray when there is no database.
     */
    public static SparseArray<String> queryAll(Context context) {
        /* Get the database object */
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null) {
            return new SparseArray<>(0);
        }

        String query = "SELECT _id, shop_group_name FROM mm_shop_groups ORDER BY _id";
        Cursor csr = db.rawQuery(query, null);

        SparseArray<String> result = new SparseArray<>(csr.getCount());

        csr.moveToFirst();
        while(!csr.isAfterLast()) {
            result.put(
                    csr.getInt(0),
                    csr.getString(1)
            );
            csr.moveToNext();
        }

        csr.close();
        return result;
    }

    /**
     * A missing or empty array leaves the current groups untouched. Otherwise all old rows are
     * deleted and the new ones inserted in one transaction, so an exception rolls back to the
     * previous groups.
     */
    public static void replaceAll(SQLiteDatabase db, JSONObject response) {
        /* Get the json array */
        JSONArray shopGroupsArr = response.optJSONArray("mm_shop_groups");
        if(shopGroupsArr == null || shopGroupsArr.length() == 0) {
            return;
        }

        ContentValues vals = new ContentValues();
        db.beginTransaction();
        try {
            /* Delete all previous shop groups */
            db.delete("mm_shop_groups", null, null);

            for(int i=0;i < shopGroupsArr.length();i++) {
                JSONObject shopGroup = shopGroupsArr.optJSONObject(i);
                vals.clear();
                vals.put("_id", shopGroup.optInt("id")); /* id */
                vals.put("shop_group_name", shopGroup.optString("shop_group_name")); /* name */

                db.insert("mm_shop_groups", null, vals);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Plain inserts with no delete and no transaction of its own. getJSONObject throws
     * JSONException for a non-object element.
     */
    public static void insertAll(SQLiteDatabase db, JSONObject response) throws JSONException {
        /* Get the json array */
        JSONArray shopGroupsArr = response.optJSONArray("mm_shop_groups");

        ContentValues vals = new ContentValues();
        for(int i=0;i < shopGroupsArr.length();i++) {
            JSONObject shopGroup = shopGroupsArr.getJSONObject(i);
            vals.clear();
            vals.put("_id", shopGroup.optInt("id")); /* id */
            vals.put("shop_group_name", shopGroup.optString("shop_group_name")); /* name */

            db.insert("mm_shop_groups", null, vals);
        }
    }

    /* Tasks */
    public static interface ShopGroupNameListener {
        public void onNameLoaded(String name);
    }

    /**
     * Calls the listener without a null check, so one must be supplied.
     */
    public static class ShopGroupNameLoadTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private int groupId;
        private ShopGroupNameListener listener;

        public ShopGroupNameLoadTask(Context mContext, int mGroupId, ShopGroupNameListener mListener) {
            context = mContext;
            groupId = mGroupId;
            listener = mListener;
        }

        @Override
        protected void onPreExecute() {
            /* Do nothing */
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return ShopGroupTable.queryShopGroupName(context, groupId);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            /* Do nothing */
            super.onProgressUpdate(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            listener.onNameLoaded(result);
        }
    }
}
