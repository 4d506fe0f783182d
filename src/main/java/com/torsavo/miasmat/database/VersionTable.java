/*
 * Keeps the version numbers of several data sets in the single-row table mm_versions: database,
 * shop groups, allergens, units, conversions, recipe difficulties and categories. insertVersions
 * creates that row from the first element of a "mm_versions" JSON array. importVersionsTracked
 * later overwrites it from a "mm_versions" JSON object and reports each new number to a Google
 * Analytics Tracker. getVersions reads the row back as a JSONObject keyed by the column names.
 * Both writers read the conversion number from the JSON key MM_CONVERSIONS_VERSION and store it in
 * the column MM_CONVERSION_VERSION.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionTable {
    /**
     * Builds a table of seven NOT NULL integer columns with no key. IF NOT EXISTS lets the
     * statement run on every open without failing.
     */
    public static String createTable(){
        StringBuilder sqlCommand = new StringBuilder();

        sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append("mm_versions").append(" (");
        sqlCommand.append("MM_DATABASE_VERSION").append(" INTEGER NOT NULL, ");
        sqlCommand.append("MM_SHOP_GROUP_VERSION").append(" INTEGER NOT NULL, ");
        sqlCommand.append("MM_ALLERGENS_VERSION").append(" INTEGER NOT NULL, ");
        sqlCommand.append("MM_UNITS_VERSION").append(" INTEGER NOT NULL, ");
        sqlCommand.append("MM_CONVERSION_VERSION").append(" INTEGER NOT NULL, ");
        sqlCommand.append("MM_RECIPE_DIFFICULTIES_VERSION").append(" INTEGER NOT NULL, ");
        sqlCommand.append("MM_CATEGORIES_VERSION").append(" INTEGER NOT NULL");
        sqlCommand.append(");");

        return sqlCommand.toString();
    }

    /**
     * Returns an empty JSONObject when no database is available. LIMIT 1 reads only the first row,
     * and the cursor is read by position, so the indexes 0 to 6 below must follow the column order
     * of the SELECT.
     */
    public static JSONObject getVersions(Context context){
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null){
            return new JSONObject();
        }
        String query = "SELECT "
                + "MM_DATABASE_VERSION" + ", "
                + "MM_SHOP_GROUP_VERSION" + ", "
                + "MM_ALLERGENS_VERSION"
                + ", " + "MM_UNITS_VERSION" + ", "
                + "MM_CONVERSION_VERSION" + ","
                + " " + "MM_RECIPE_DIFFICULTIES_VERSION"
                + ", " + "MM_CATEGORIES_VERSION"
                + " FROM " + "mm_versions"
                + " LIMIT 1";

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        JSONObject result = new JSONObject();
        try {
            result.put("MM_DATABASE_VERSION", cursor.getInt(0));
            result.put("MM_SHOP_GROUP_VERSION", cursor.getInt(1));
            result.put("MM_ALLERGENS_VERSION", cursor.getInt(2));
            result.put("MM_UNITS_VERSION", cursor.getInt(3));
            result.put("MM_CONVERSION_VERSION", cursor.getInt(4));
            result.put("MM_RECIPE_DIFFICULTIES_VERSION", cursor.getInt(5));
            result.put("MM_CATEGORIES_VERSION", cursor.getInt(6));
        } catch (JSONException ignored) {}
        cursor.close();
        return result;
    }

    /**
     * Does nothing when the payload has no "mm_versions" object or that object is empty. Keys
     * missing from the object fall back to optInt's 0 and overwrite the stored number. For
     * example, an object holding only MM_DATABASE_VERSION 7 stores 7 and writes zeros to the other
     * six columns.
     */
    public static void importVersionsTracked(SQLiteDatabase db, JSONObject data, Tracker tracker, Context context){
        JSONObject versionData = data.optJSONObject("mm_versions");
        if(versionData == null || versionData.length() == 0){
            return;
        }
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try{
            values.clear();

            int mmDatabaseVersion = versionData.optInt("MM_DATABASE_VERSION");
            int mmShopGroupVersion = versionData.optInt("MM_SHOP_GROUP_VERSION");
            int mmAllergenVersion = versionData.optInt("MM_ALLERGENS_VERSION");
            int mmUnitsVersion = versionData.optInt("MM_UNITS_VERSION");
            int mmConversionsVersion = versionData.optInt("MM_CONVERSIONS_VERSION");
            int mmRecipeDifficultiesVersion = versionData.optInt("MM_RECIPE_DIFFICULTIES_VERSION");
            int mmCategoriesVersion = versionData.optInt("MM_CATEGORIES_VERSION");

            values.put("MM_DATABASE_VERSION", mmDatabaseVersion);
            values.put("MM_SHOP_GROUP_VERSION", mmShopGroupVersion);
            values.put("MM_ALLERGENS_VERSION", mmAllergenVersion);
            values.put("MM_UNITS_VERSION", mmUnitsVersion);
            values.put("MM_CONVERSION_VERSION", mmConversionsVersion);
            values.put("MM_RECIPE_DIFFICULTIES_VERSION", mmRecipeDifficultiesVersion);
            values.put("MM_CATEGORIES_VERSION", mmCategoriesVersion);
            // The null where clause updates every row, which is the single row made by
            // insertVersions. On an empty table nothing changes.
            db.update("mm_versions", values, null, null);

            final Resources res = context.getResources();
            final String category = res.getString(R.string.mm_ga_event_db_versions_category);
            final String actionDBVersion = res.getString(R.string.mm_ga_event_db_versions_mm_database_version);
            final String actionShopGroupVersion = res.getString(R.string.mm_ga_event_db_versions_mm_shop_group_version);
            final String actionAllergenVersion = res.getString(R.string.mm_ga_event_db_versions_mm_allergens_version);
            final String actionUnitVersion = res.getString(R.string.mm_ga_event_db_versions_mm_units_version);
            final String actionConversionVersion = res.getString(R.string.mm_ga_event_db_versions_mm_conversions_version);
            final String actionDifficultiesVersion = res.getString(R.string.mm_ga_event_db_versions_mm_recipe_difficulties_version);
            final String actionCategoriesVersion = res.getString(R.string.mm_ga_event_db_versions_mm_categories_version);
            // The screen name from mm_ga_screen_update_service is set before sending, so the seven
            // events that follow carry it. Each event shares one category, uses an action specific
            // to its version and carries the number as its label; for example, MM_UNITS_VERSION 12
            // gives the label "12".
            tracker.setScreenName(res.getString(R.string.mm_ga_screen_update_service));
            tracker.send(new HitBuilders.EventBuilder(category, actionDBVersion).setLabel(Integer.toString(mmDatabaseVersion)).build());
            tracker.send(new HitBuilders.EventBuilder(category, actionShopGroupVersion).setLabel(Integer.toString(mmShopGroupVersion)).build());
            tracker.send(new HitBuilders.EventBuilder(category, actionAllergenVersion).setLabel(Integer.toString(mmAllergenVersion)).build());
            tracker.send(new HitBuilders.EventBuilder(category, actionUnitVersion).setLabel(Integer.toString(mmUnitsVersion)).build());
            tracker.send(new HitBuilders.EventBuilder(category, actionConversionVersion).setLabel(Integer.toString(mmConversionsVersion)).build());
            tracker.send(new HitBuilders.EventBuilder(category, actionDifficultiesVersion).setLabel(Integer.toString(mmRecipeDifficultiesVersion)).build());
            tracker.send(new HitBuilders.EventBuilder(category, actionCategoriesVersion).setLabel(Integer.toString(mmCategoriesVersion)).build());
            // The events are sent before the commit is marked, so a failure in resource lookup or
            // tracking rolls back the version update, while events already sent are not undone.
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    /**
     * Unlike importVersionsTracked, this expects "mm_versions" as an array and uses only its
     * element 0, ignoring any further elements. It opens no transaction of its own, and the table
     * keeps a single row only if this runs once on an empty table.
     */
    public static void insertVersions(SQLiteDatabase db, JSONObject data) throws JSONException {
        JSONArray jsonRows = data.optJSONArray("mm_versions");
        ContentValues values = new ContentValues();
        JSONObject row = jsonRows.getJSONObject(0);
        values.put("MM_DATABASE_VERSION", row.optInt("MM_DATABASE_VERSION"));
        values.put("MM_SHOP_GROUP_VERSION", row.optInt("MM_SHOP_GROUP_VERSION"));
        values.put("MM_ALLERGENS_VERSION", row.optInt("MM_ALLERGENS_VERSION"));
        values.put("MM_UNITS_VERSION", row.optInt("MM_UNITS_VERSION"));
        values.put("MM_CONVERSION_VERSION", row.optInt("MM_CONVERSIONS_VERSION"));
        values.put("MM_RECIPE_DIFFICULTIES_VERSION", row.optInt("MM_RECIPE_DIFFICULTIES_VERSION"));
        values.put("MM_CATEGORIES_VERSION", row.optInt("MM_CATEGORIES_VERSION"));
        db.insert("mm_versions", null, values);
    }
}
