/*
 * Creates the app's SQLite database on first open and fills it from a JSON file bundled in the
 * assets. onCreate builds every table and then every index in one transaction. It then reads
 * database/database.txt, parses it as one JSON object and passes it to each table class's insert
 * method in a second transaction. The imported database version is stored in AppPreferences.
 */
package com.torsavo.miasmat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavo.miasmat.preferences.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Kept so the asset manager and preferences can be reached after construction.
     */
    private Context context;

    public DatabaseHelper(Context context, String databaseName, int version)
    {
        super(context, databaseName, null, version);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Tables must exist before the import inserts into them, so these two calls must stay in
        // this order.
        createTables(db);
        importFromAssets(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Reads the whole asset line by line into one string, adding a newline after each line, then
     * parses it as JSON. Any failure is printed and gives false: a missing asset, bad text, JSON
     * that will not parse, or an exception from the import. The reader is closed in finally either
     * way.
     */
    private boolean importFromAssets(SQLiteDatabase db)
    {
        boolean success = false;

        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(
                    this.context.getAssets().open("database/database.txt"),
                    "UTF-8"));

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = in.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            JSONObject importObject = new JSONObject(sb.toString());

            success = importJson(db, importObject);

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (in != null)
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }

        return success;
    }

    /**
     * All table loads share one transaction, so a JSONException from any of them rolls back every
     * insert and returns false.
     */
    private boolean importJson(SQLiteDatabase db, JSONObject importObject)
    {
        boolean success = false;

        try
        {
            db.beginTransaction();

            AllergenInIngredientTable.insertAll(db, importObject);
            AllergenTable.insertAll(db, importObject);
            ConversionTable.insertAll(db, importObject);
            VersionTable.insertVersions(db, importObject);
            ShopGroupTable.insertAll(db, importObject);
            IngredientInRecipeTable.insertAll(db, importObject);
            IngredientTable.insertAllIngredients(db, importObject);
            RecipeDifficultyTable.insertDifficulties(db, importObject);
            RecipesInWeekMenuTable.insertRecipesInWeekMenu(db, importObject);
            RecipeTable.insertRecipes(db, importObject);
            UnitTable.insertUnits(db, importObject);
            WeekMenuTable.insertWeekMenu(db, importObject);
            WpPostsTable.insertPosts(db, importObject);
            WpTermRelationshipsTable.insertTermRelationships(db, importObject);
            WpTermTaxonomyTable.insertTermTaxonomies(db, importObject);
            WpTermsTable.insertTerms(db, importObject);

            // The version is read from MM_DATABASE_VERSION in the first element of mm_versions.
            // Without that array this line throws a NullPointerException, not a JSONException,
            // which leaves this method after the finally block ends the transaction;
            // importFromAssets then catches it.
            AppPreferences.setDatabaseVersion(importObject.optJSONArray("mm_versions").getJSONObject(0).optInt("MM_DATABASE_VERSION"), context);

            success = true;

            db.setTransactionSuccessful();

        } catch (JSONException e)
        {
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }

        return success;

    }

    /**
     * Runs every CREATE TABLE before any CREATE INDEX, since an index needs its table to exist.
     * Any exception rolls back the whole schema and returns false.
     */
    private boolean createTables(SQLiteDatabase db)
    {
        boolean success = false;

        try
        {
            db.beginTransaction();

            db.execSQL(AllergenInIngredientTable.createTableSql());
            db.execSQL(AllergenTable.createTableSql());
            db.execSQL(ConversionTable.createTableSql());
            db.execSQL(VersionTable.createTable());
            db.execSQL(ShopGroupTable.createTableSql());
            db.execSQL(IngredientInRecipeTable.createTableSql());
            db.execSQL(IngredientTable.getCreateTableSql());
            db.execSQL(RecipeDifficultyTable.getCreateTableSql());
            db.execSQL(RecipesInWeekMenuTable.getCreateTableSql());
            db.execSQL(RecipeTable.createTableSql());
            db.execSQL(UnitTable.createTable());
            db.execSQL(WeekMenuTable.createTable());
            db.execSQL(WpPostsTable.createTable());
            db.execSQL(WpTermRelationshipsTable.createTable());
            db.execSQL(WpTermTaxonomyTable.createTable());
            db.execSQL(WpTermsTable.createTableSql());

            db.execSQL(AllergenInIngredientTable.createIndexSql());
            db.execSQL(AllergenTable.createIndexSql());
            db.execSQL(ShopGroupTable.createIndexSql());
            db.execSQL(IngredientInRecipeTable.createIndexSql());
            db.execSQL(IngredientTable.getCreateIndexSql());
            db.execSQL(RecipesInWeekMenuTable.getCreateIndexSql());
            db.execSQL(RecipeTable.createIndexSql());
            db.execSQL(WeekMenuTable.createIndex());
            db.execSQL(WpPostsTable.createIndex());
            db.execSQL(WpTermRelationshipsTable.createIndex());
            db.execSQL(WpTermTaxonomyTable.createIndex());
            db.execSQL(WpTermsTable.createIndexSql());

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }

        return success;
    }
}
