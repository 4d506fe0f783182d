/*
 * Reads and writes recipe rows in the mm_recipes SQLite table. The read methods build raw SQL that
 * joins recipes to their post rows, and for filtering also to ingredients, allergens and taxonomy
 * terms. Each result row is then mapped by fixed column index into a Recipe or Ingredient. The
 * write methods take a server JSON response and apply updated, new or deleted recipes inside one
 * transaction each, while insertRecipes opens none itself. Two AsyncTask classes run the
 * ingredient query and the favorite update on a background thread and report back to a listener on
 * the main thread.
 */
package com.torsavo.miasmat.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.util.ColoredDrawables;
import com.torsavo.miasmat.util.TextFormatter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, only static helpers and nested task types. The query methods and setFavorite get
 * their database from DatabaseManager.getDatabase, while the JSON-driven write methods receive the
 * database as an argument.
 */
public class RecipeTable {

    /**
     * in_app, use_ingredient_groups and favorite are stored as integers and read back as booleans
     * only when exactly 1. favorite is never written by the sync methods, so it keeps its default
     * of 0 until setFavorite changes it.
     */
    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS mm_recipes "
                + "(_id INTEGER PRIMARY KEY NOT NULL, "
                + "name TEXT NOT NULL, "
                + "in_app INTEGER DEFAULT 0, "
                + "difficulty TEXT NOT NULL, "
                + "time_consumption_upper INTEGER NOT NULL, "
                + "time_consumption_lower INTEGER NOT NULL, "
                + "preparation_time INTEGER, "
                + "portions REAL NOT NULL, "
                + "portions_unit TEXT NOT NULL, "
                + "description TEXT, "
                + "tips TEXT, "
                + "use_ingredient_groups INT, "
                + "portions_help_text TEXT, "
                + "sponsored TEXT, "
                + "favorite INTEGER DEFAULT 0, "
                + "version INTEGER DEFAULT 0);";
    }

    /**
     * Both statements use IF NOT EXISTS, so running them against an existing database changes
     * nothing.
     */
    public static String createIndexSql() {
        return "CREATE INDEX IF NOT EXISTS mm_recipes_index ON mm_recipes(_id);";
    }

    /**
     * Returns an empty list when there is no database, the filter is null or the filter reports
     * itself unfiltered, so it never returns null. Otherwise the clauses for diet, difficulty,
     * time and allergens are appended in that order. ORDER BY must come last because the allergen
     * step can add GROUP BY and HAVING.
     */
    public static ArrayList<Recipe> queryByFilter(Context context, FilterCriteria filter) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null || filter == null || filter.isUnfiltered()) {
            return new ArrayList<>(0);
        }

        // The joins produce one row per ingredient, allergen and term combination, and DISTINCT
        // (or the later GROUP BY) folds these back to one row per recipe. Because every join
        // except the allergen one is INNER, a recipe with no ingredient rows, no post or no
        // matching term never appears. getCombinedSql is appended directly after IN, so it must
        // yield a parenthesised list.
        String selectPart = "SELECT DISTINCT recipe._id, recipe.name, recipe.in_app, recipe.difficulty, "
                + "recipe.time_consumption_upper, recipe.time_consumption_lower, recipe.preparation_time, "
                + "recipe.portions, recipe.portions_unit, recipe.description, recipe.tips, recipe.use_ingredient_groups, recipe.portions_help_text, recipe.sponsored, recipe.favorite, recipe.version, post.post_name "
                + "FROM mm_recipes AS recipe "
                    + "INNER JOIN mm_ingredient_in_recipe AS ir ON ir.recipe_id = recipe._id "
                    + "LEFT JOIN mm_allergen_in_ingredient AS ai ON ai.ingredient_id = ir.ingredient_id "
                    + "INNER JOIN wp_posts AS post ON post.recipe_id = recipe._id "
                    + "INNER JOIN wp_term_relationships AS tr ON tr.object_id = post._id "
                    + "INNER JOIN wp_term_taxonomy AS tt ON tt.term_taxonomy_id = tr.term_taxonomy_id "
                    + "INNER JOIN wp_terms AS t ON t.term_id = tt.term_id "
                + "WHERE t.name IN " + filter.getCombinedSql();

        boolean allDifficulties = filter.isAllDifficulties();
        boolean vegetarian = filter.isVegetarian();
        boolean vegan = filter.isVegan();
        boolean minDefault = filter.isMinTimeDefault();
        boolean maxDefault = filter.isMaxTimeDefault();
        int minTime = filter.getMinTimeValue();
        int maxTime = filter.getMaxTimeValue();

        /* Add filter for vegetarian recipes; with vegan also ticked, the vegan filter applies. */
        if(vegetarian && !vegan) {
            // Drops every recipe that has at least one ingredient with vegetarian = 0. Inside the
            // subquery, alias ir refers to the subquery's own table instance, not to the outer
            // join.
            selectPart += " AND recipe._id NOT IN (SELECT DISTINCT ir.recipe_id FROM mm_ingredient_in_recipe"
                    + " AS ir INNER JOIN mm_ingredients AS ingredient ON ir.ingredient_id"
                    + " = ingredient._id WHERE ingredient.vegetarian = 0)";
        }
        else if(vegan) {
            // Reached for vegan alone and for vegan together with vegetarian. It drops recipes
            // with any ingredient where vegan = 0.
            selectPart += " AND recipe._id NOT IN ( SELECT DISTINCT ir.recipe_id FROM mm_ingredient_in_recipe"
                    + " AS ir INNER JOIN mm_ingredients AS ingredient ON ir.ingredient_id"
                    + " = ingredient._id WHERE ingredient.vegan = 0)";
        }

        /* Add filter for difficulty */
        if(!allDifficulties) {
            // When not all difficulties are selected, difficulty must equal the value returned by
            // getDifficulty().
            selectPart += " AND recipe.difficulty = \"" + filter.getDifficulty() + "\"";
        }

        /* Time filter */
        if(!minDefault && maxDefault) {
            // Recipes store a time range from time_consumption_lower to time_consumption_upper. A
            // minimum alone keeps a recipe if its upper bound reaches it. For example, a recipe
            // taking 20 to 40 minutes passes a minimum of 30 (40 >= 30) but fails a minimum of 45.
            selectPart += " AND recipe.time_consumption_upper >= " + minTime;
        }
        else if(minDefault && !maxDefault) {
            // A maximum alone keeps a recipe if its lower bound fits under it. For example, a
            // recipe taking 20 to 40 minutes passes a maximum of 25 (20 <= 25).
            selectPart += " AND recipe.time_consumption_lower <= " + maxTime;
        }
        else if(!minDefault && !maxDefault) {
            // With both bounds set, this keeps recipes whose range overlaps the chosen range. For
            // example, a 20 to 40 minute recipe with a filter of 30 to 60 passes both tests (40 >=
            // 30 and 20 <= 60). When both bounds are at their defaults, no time clause is added.
            selectPart += " AND recipe.time_consumption_upper >= " + minTime
                    + " AND recipe.time_consumption_lower <= " + maxTime;
        }

        /* Exclude recipes containing any of the given allergens */
        String allergenIds = filter.getAllergenIdsSql();
        // A null id list skips the allergen clause. Otherwise rows are grouped per recipe. The
        // test ai.allergen_id IN (...) gives 1 for a listed allergen, 0 for another allergen, and
        // NULL where the left join found none. MAX over the group is 1 if any ingredient has a
        // listed allergen, which excludes the recipe. For example, with list (3,5), a recipe whose
        // rows carry allergen 2 and NULL yields values 0 and NULL, so MAX is 0 and the recipe is
        // kept.
        if(allergenIds != null) {
            // A recipe whose ingredients have no allergens at all yields only NULLs, so MAX is
            // NULL and NOT NULL is NULL. The IS NULL branch is what keeps such recipes.
            selectPart += " GROUP BY ir.recipe_id "
                    + "HAVING NOT MAX(ai.allergen_id IN " + allergenIds + ") "
                    + "OR MAX(ai.allergen_id IN " + allergenIds + ") IS NULL";
        }

        // Highest _id first; queryByIds and queryFavorites use the same order.
        selectPart += " ORDER BY recipe._id DESC";

        // No bind arguments are used: every filter value has already been concatenated into the
        // SQL text.
        Cursor csr = db.rawQuery(selectPart, null);
        ArrayList<Recipe> result = new ArrayList<>(csr.getCount());

        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is skipped
        // and an empty list is returned.
        csr.moveToFirst();
        while(!csr.isAfterLast()) {
            // Indexes 0 to 16 follow the SELECT list exactly, with 16 being post.post_name.
            // Reordering the SELECT means updating this mapping and the identical ones in
            // queryByIds and queryFavorites.
            Recipe r = new Recipe(
                    csr.getInt(0),
                    csr.getString(1),
                    csr.getInt(2) == 1,
                    csr.getString(3),
                    csr.getInt(4),
                    csr.getInt(5),
                    csr.getInt(6),
                    csr.getFloat(7),
                    csr.getString(8),
                    csr.getString(9),
                    csr.getString(10),
                    csr.getInt(11) == 1,
                    csr.getString(12),
                    csr.getString(13),
                    csr.getInt(14) == 1,
                    csr.getInt(15),
                    csr.getString(16)
            );

            result.add(r);
            csr.moveToNext();
        }

        csr.close();
        return result;
    }

    /**
     * Returns an empty list for a missing database or a null or empty id array. formatIntArray's
     * output goes straight after IN, so it must be a parenthesised list. The inner join on
     * wp_posts means ids without a post row, and ids not in the table, are simply absent, so the
     * result can be shorter than ids.
     */
    public static ArrayList<Recipe> queryByIds(Context context, int[] ids) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null || ids == null || ids.length == 0) {
            return new ArrayList<>(0);
        }

        String selectPart = "SELECT DISTINCT recipe._id, "
                + "recipe.name, "
                + "recipe.in_app, "
                + "recipe.difficulty, "
                + "recipe.time_consumption_upper, "
                + "recipe.time_consumption_lower, "
                + "recipe.preparation_time, "
                + "recipe.portions, "
                + "recipe.portions_unit, "
                + "recipe.description, "
                + "recipe.tips, "
                + "recipe.use_ingredient_groups, "
                + "recipe.portions_help_text, "
                + "recipe.sponsored, "
                + "recipe.favorite, "
                + "recipe.version, "
                + "post.post_name "
                + "FROM mm_recipes AS recipe "
                + "INNER JOIN wp_posts AS post ON post.recipe_id = recipe._id "
                + "WHERE recipe._id IN " + TextFormatter.formatIntArray(ids) + " "
                + "ORDER BY recipe._id DESC";

        // Column indexes in the loop below match queryByFilter's layout.
        Cursor csr = db.rawQuery(selectPart, null);
        ArrayList<Recipe> result = new ArrayList<>(csr.getCount());

        csr.moveToFirst();
        while(!csr.isAfterLast()) {
            Recipe r = new Recipe(
                    csr.getInt(0),
                    csr.getString(1),
                    csr.getInt(2) == 1,
                    csr.getString(3),
                    csr.getInt(4),
                    csr.getInt(5),
                    csr.getInt(6),
                    csr.getFloat(7),
                    csr.getString(8),
                    csr.getString(9),
                    csr.getString(10),
                    csr.getInt(11) == 1,
                    csr.getString(12),
                    csr.getString(13),
                    csr.getInt(14) == 1,
                    csr.getInt(15),
                    csr.getString(16)
            );

            result.add(r);
            csr.moveToNext();
        }

        csr.close();
        return result;
    }

    /**
     * Returns null, not an empty object, when there is no database, the id is negative or no rows
     * match. No rows match when the recipe is unknown, has no ingredient rows, or its ingredients
     * lack a matching mm_ingredients or mm_shop_groups row. Rows come back sorted by order_id
     * ascending, which fixes the order of the ingredient list.
     */
    public static IngredientsInRecipe queryIngredients(Context context, int id) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null || id < 0) {
            return null;
        }

        String query = "SELECT "
                + "ingredient._id, "
                + "ingredient.name, "
                + "ingredient.base_unit, "
                + "ingredient.description, "
                + "ingredient.group_id, "
                + "ingredient.energy_per_unit, "
                + "ingredient.vegetarian, "
                + "ingredient.vegan, "
                + "ingredient.grams_per_deciliter, "
                + "ingredient.grams_per_dimensionless, "
                + "ir.unit, "
                + "ir.quantity, "
                + "ir.group_name, "
                + "recipe.use_ingredient_groups, "
                + "recipe.name, "
                + "recipe.portions, "
                + "recipe.portions_unit, "
                + "shop_group.shop_group_name "
                + "FROM mm_ingredient_in_recipe AS ir "
                + "INNER JOIN mm_ingredients AS ingredient ON ir.ingredient_id"
                + " = ingredient._id "
                + "INNER JOIN mm_recipes AS recipe  ON recipe._id = ir.recipe_id"
                + " INNER JOIN mm_shop_groups AS shop_group  ON shop_group._id = ingredient.group_id "
                + "WHERE ir.recipe_id = " + id
                + " ORDER BY order_id ASC";


        Cursor csr = db.rawQuery(query, null);

        // The cursor must be closed before this early return because the normal close further down
        // is skipped.
        if(csr.getCount() == 0) {
            csr.close();
            return null;
        }

        ArrayList<Ingredient> result = new ArrayList<>(csr.getCount());
        csr.moveToFirst();
        // The recipe columns 13 to 16 repeat on every joined row, so they are read once from the
        // first row before the loop advances.
        boolean useIngredientGroups = csr.getInt(13) == 1;
        String name = csr.getString(14);
        float portions = csr.getFloat(15);
        String portionsUnit = csr.getString(16);
        while(!csr.isAfterLast()) {
            // Each Ingredient receives the recipe's portions and portions unit as well as its own
            // unit and quantity (columns 10 and 11). The shop group name is taken from column 17,
            // after the recipe columns that the constructor does not need per row.
            Ingredient ing = new Ingredient(
                    context,
                    id,
                    portions,
                    portionsUnit,
                    csr.getInt(0), /* id */
                    csr.getString(1), /* name */
                    csr.getString(2), /* baseUnit */
                    csr.getString(3), /* descr */
                    csr.getInt(4), /* group id */
                    csr.getFloat(5), /* energy */
                    csr.getInt(6) == 1, /* vegetarian */
                    csr.getInt(7) == 1, /* vegan */
                    csr.getFloat(8), /* gramsPerDeciliter */
                    csr.getFloat(9), /* gramsPerDimensionless */
                    csr.getString(10), /* ingredient unit */
                    csr.getFloat(11), /* ingredient quantity */
                    csr.getString(12), /* ingredient group */
                    csr.getString(17) /* shop group name */
            );
            result.add(ing);
            csr.moveToNext();
        }

        csr.close();

        // The recipe name and group flag come from the first row.
        return new IngredientsInRecipe(result, id, name, useIngredientGroups);
    }

    /**
     * Returns the favorite recipes with the same column layout as queryByFilter, or an empty list
     * when there is no database. It uses no filter object and no DISTINCT.
     */
    public static ArrayList<Recipe> queryFavorites(Context context) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null) {
            return new ArrayList<>(0);
        }

        String selectPart = "SELECT recipe._id, "
                + "recipe.name, "
                + "recipe.in_app, "
                + "recipe.difficulty, "
                + "recipe.time_consumption_upper, "
                + "recipe.time_consumption_lower, "
                + "recipe.preparation_time, "
                + "recipe.portions, "
                + "recipe.portions_unit, "
                + "recipe.description, "
                + "recipe.tips, "
                + "recipe.use_ingredient_groups, "
                + "recipe.portions_help_text, "
                + "recipe.sponsored, "
                + "recipe.favorite, "
                + "recipe.version, "
                + "post.post_name "
                + "FROM mm_recipes AS recipe "
                + "INNER JOIN wp_posts AS post ON post.recipe_id = recipe._id "
                + "WHERE recipe.favorite = 1 "
                + "ORDER BY recipe._id DESC";

        Cursor csr = db.rawQuery(selectPart, null);
        ArrayList<Recipe> result = new ArrayList<>(csr.getCount());

        csr.moveToFirst();
        while(!csr.isAfterLast()) {
            Recipe r = new Recipe(
                    csr.getInt(0),
                    csr.getString(1),
                    csr.getInt(2) == 1,
                    csr.getString(3),
                    csr.getInt(4),
                    csr.getInt(5),
                    csr.getInt(6),
                    csr.getFloat(7),
                    csr.getString(8),
                    csr.getString(9),
                    csr.getString(10),
                    csr.getInt(11) == 1,
                    csr.getString(12),
                    csr.getString(13),
                    csr.getInt(14) == 1,
                    csr.getInt(15),
                    csr.getString(16)
            );

            result.add(r);
            csr.moveToNext();
        }

        csr.close();
        return result;
    }

    /**
     * Private and reached only through FavoriteUpdateTask. The id is passed as a bound argument.
     * It returns true only when exactly one row changed, so a missing database, a negative id or
     * an unknown id all give false.
     */
    private static boolean setFavorite(Context context, int recipeId, boolean favorite) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null || recipeId < 0) {
            return false;
        }

        int fav = favorite ? 1 : 0;
        ContentValues vals = new ContentValues();
        vals.put("favorite", fav);

        int count = db.update("mm_recipes", vals, "_id=?",
                new String[]{ Integer.toString(recipeId) });

        return (count == 1);
    }

    /**
     * Builds one object per recipe with keys "id" and "v" holding _id and version, for example
     * [{"id":12,"v":3}]. It returns an empty array when there is no database.
     */
    public static JSONArray queryVersions(Context context) {
        SQLiteDatabase db = DatabaseManager.getDatabase(context);
        if(db == null) {
            return new JSONArray();
        }

        // The first argument true makes this a SELECT DISTINCT over _id and version. No selection,
        // grouping or ordering is applied.
        Cursor csr = db.query(true, "mm_recipes", new String[]{ "_id", "version" },
                null, null, null, null, null, null);
        JSONArray result = new JSONArray();

        csr.moveToFirst();
        while(!csr.isAfterLast()) {
            /* Put current entry into json object */
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", csr.getInt(0));
                obj.put("v", csr.getInt(1));
            }
            catch(JSONException e) {
                ;
            }
            finally {
                // Runs in finally, so the object is appended whether or not the puts in the try
                // completed.
                result.put(obj);
            }

            csr.moveToNext();
        }

        csr.close();

        return result;
    }


    /**
     * Applies entries from "mm_recipes_updated" to existing rows matched by id. It does nothing
     * when the array is missing or empty. The favorite column is never in the values, so a user's
     * favorite flag survives a server update. Keys missing from an entry fall back to the opt*
     * defaults, such as an empty string or 0.
     */
    public static void applyUpdates(SQLiteDatabase db, JSONObject response, com.google.android.gms.analytics.Tracker tracker, Context trackContext) {
        /* Get the json array */
        JSONArray recipesArr = response.optJSONArray("mm_recipes_updated");
        if(recipesArr == null || recipesArr.length() == 0) {
            return;
        }

        ContentValues vals = new ContentValues();
        // A single transaction covers the whole batch. Any exception skips
        // setTransactionSuccessful, and endTransaction in finally then rolls back every update
        // made so far.
        db.beginTransaction();
        try {
            for(int i=0;i < recipesArr.length();i++) {
                JSONObject recipe = recipesArr.optJSONObject(i);
                // One ContentValues object is reused for all rows, so clearing it prevents values
                // from the previous recipe carrying over.
                vals.clear();
                String name = recipe.optString("name");
                int version = recipe.optInt("version");
                vals.put("name", name); /* name */
                vals.put("in_app", recipe.optInt("in_app")); /* in_app */
                vals.put("difficulty", recipe.optString("difficulty")); /* difficulty */
                vals.put("time_consumption_upper", recipe.optInt("time_consumption_upper")); /* upper time */
                vals.put("time_consumption_lower", recipe.optInt("time_consumption_lower")); /* lower time */
                vals.put("preparation_time", recipe.optInt("preparation_time")); /* prep time */
                vals.put("portions", recipe.optDouble("portions")); /* portions */
                vals.put("portions_unit", recipe.optString("portions_unit")); /* portions unit */
                vals.put("description", recipe.optString("description")); /* description */
                vals.put("tips", recipe.optString("tips")); /* tips */
                vals.put("use_ingredient_groups", recipe.optInt("use_ingredient_groups")); /* use ingredient groups */
                vals.put("portions_help_text", recipe.optString("portions_help_text")); /* portions help text */
                vals.put("version", version); /* version */
                vals.put("sponsored", recipe.optString("sponsored")); /* sponsored */

                /* Where: The id */
                String where = "_id = " + recipe.optInt("id");

                // An id with no local row matches nothing; this method never inserts.
                db.update("mm_recipes", vals, where, null);

                /* Resources object */
                Resources r = trackContext.getResources();

                /* Report the updated recipe version to the tracker */
                tracker.setScreenName(r.getString(R.string.mm_ga_screen_update_service)); /* Screen */
                // One analytics event is sent per updated recipe, with the recipe name as action
                // and the new version as label. It is sent before the transaction commits.
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder() /* Event */
                                .setCategory(r.getString(R.string.mm_ga_event_recipe_versions_category))
                                .setAction(name)
                                .setLabel(Integer.toString(version))
                                .build()
                );
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts entries from "mm_recipes_new" using the server id as _id, inside one transaction.
     * favorite is omitted and takes its column default of 0.
     */
    public static void applyNewRecipes(SQLiteDatabase db, JSONObject response) {
        /* Get the json array */
        JSONArray recipesArr = response.optJSONArray("mm_recipes_new");
        if(recipesArr == null || recipesArr.length() == 0) {
            return;
        }

        ContentValues vals = new ContentValues();
        db.beginTransaction();
        try {
            for(int i=0;i < recipesArr.length();i++) {
                JSONObject recipe = recipesArr.optJSONObject(i);
                vals.clear();
                vals.put("_id", recipe.optInt("id"));
                vals.put("name", recipe.optString("name")); /* name */
                vals.put("in_app", recipe.optInt("in_app")); /* in_app */
                vals.put("difficulty", recipe.optString("difficulty")); /* difficulty */
                vals.put("time_consumption_upper", recipe.optInt("time_consumption_upper")); /* upper time */
                vals.put("time_consumption_lower", recipe.optInt("time_consumption_lower")); /* lower time */
                vals.put("preparation_time", recipe.optInt("preparation_time")); /* prep time */
                vals.put("portions", recipe.optDouble("portions")); /* portions */
                vals.put("portions_unit", recipe.optString("portions_unit")); /* portions unit */
                vals.put("description", recipe.optString("description")); /* description */
                vals.put("tips", recipe.optString("tips")); /* tips */
                vals.put("use_ingredient_groups", recipe.optInt("use_ingredient_groups")); /* use ingredient groups */
                vals.put("portions_help_text", recipe.optString("portions_help_text")); /* portions help text */
                vals.put("version", recipe.optInt("version")); /* version */
                vals.put("sponsored", recipe.optString("sponsored")); /* sponsored */

                // SQLiteDatabase.insert reports a failure such as an existing _id by returning -1
                // instead of throwing. That row is skipped and the transaction still commits the
                // rest.
                db.insert("mm_recipes", null, vals);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every id listed in "mm_recipes_deleted" with a single statement. It does nothing
     * when the array is missing or empty.
     */
    public static void applyDeletions(SQLiteDatabase db, JSONObject response) {
        JSONArray deleteArr = response.optJSONArray("mm_recipes_deleted");
        if(deleteArr == null || deleteArr.length() == 0) {
            return;
        }

        db.beginTransaction();

        try {
            String[] deletes = new String[deleteArr.length()];
            for(int i=0;i < deleteArr.length();i++) {
                JSONObject obj = deleteArr.optJSONObject(i);
                // Each value comes from optInt, so the list holds only integers; an entry without
                // "id" contributes 0.
                deletes[i] = Integer.toString(obj.optInt("id"));
            }

            // For example, ids 4 and 9 produce the clause _id IN (4,9).
            db.delete("mm_recipes", "_id IN (" + TextUtils.join(",", deletes) + ")", null);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts every entry of "mm_recipes" without opening a transaction itself and without
     * checking for a missing array. getJSONObject throws JSONException for an element that is not
     * an object, and that exception propagates to the caller, leaving rows inserted before that
     * element in place.
     */
    public static void insertRecipes(SQLiteDatabase db, JSONObject response) throws JSONException {
        /* Get the json array */
        JSONArray recipesArr = response.optJSONArray("mm_recipes");

        ContentValues vals = new ContentValues();
        for(int i=0;i < recipesArr.length();i++) {
            JSONObject recipe = recipesArr.getJSONObject(i);
            vals.clear();
            vals.put("_id", recipe.optInt("id"));
            vals.put("name", recipe.optString("name")); /* name */
            vals.put("in_app", recipe.optInt("in_app")); /* in_app */
            vals.put("difficulty", recipe.optString("difficulty")); /* difficulty */
            vals.put("time_consumption_upper", recipe.optInt("time_consumption_upper")); /* upper time */
            vals.put("time_consumption_lower", recipe.optInt("time_consumption_lower")); /* lower time */
            vals.put("preparation_time", recipe.optInt("preparation_time")); /* prep time */
            vals.put("portions", recipe.optDouble("portions")); /* portions */
            vals.put("portions_unit", recipe.optString("portions_unit")); /* portions unit */
            vals.put("description", recipe.optString("description")); /* description */
            vals.put("tips", recipe.optString("tips")); /* tips */
            vals.put("use_ingredient_groups", recipe.optInt("use_ingredient_groups")); /* use ingredient groups */
            vals.put("portions_help_text", recipe.optString("portions_help_text")); /* portions help text */
            vals.put("version", recipe.optInt("version")); /* version */
            vals.put("sponsored", recipe.optString("sponsored")); /* sponsored */

            db.insert("mm_recipes", null, vals);
        }
    }

    /* Tasks */
    public static interface IngredientsListener {
        /**
         * Called on the main thread; result is null when queryIngredients found no database or no
         * rows.
         */
        public void onIngredientsLoaded(IngredientsInRecipe result);
    }

    /**
     * Runs queryIngredients for one recipe id on a background thread and passes the result to the
     * listener. The listener is called without a null check, so one must be given.
     */
    public static class IngredientsLoadTask extends AsyncTask<Void, Void, IngredientsInRecipe> {
        private Context context;
        private int recipeId;
        private IngredientsListener listener;

        public IngredientsLoadTask(Context mContext, int mRecipeId, IngredientsListener mListener) {
            context = mContext;
            recipeId = mRecipeId;
            listener = mListener;
        }

        @Override
        protected void onPreExecute() {
            /* Do nothing */
            super.onPreExecute();
        }

        @Override
        protected IngredientsInRecipe doInBackground(Void... voids) {
            // Runs on the background thread, so the database query stays off the main thread.
            return RecipeTable.queryIngredients(context, recipeId);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            /* Do nothing */
            super.onProgressUpdate(voids);
        }

        @Override
        protected void onPostExecute(IngredientsInRecipe result) {
            listener.onIngredientsLoaded(result);
        }
    }

    public static interface FavoriteListener {
        public void onFavoriteChanged(boolean value);
    }

    /**
     * Writes a recipe's favorite flag on a background thread. Only when exactly one row was
     * updated does it update the in-memory Recipe, recolor the optional ImageView and notify the
     * optional listener. On failure nothing else changes and the listener is not called.
     */
    public static class FavoriteUpdateTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private Recipe recipe;
        private FavoriteListener listener;
        private boolean favorite;
        private ImageView imageView;

        public FavoriteUpdateTask(Context mContext, Recipe mRecipe, boolean favorite) {
            context = mContext;
            recipe = mRecipe;
            this.favorite = favorite;
        }

        /**
         * Chains to the three-argument constructor so that the shared fields are set once; only
         * the ImageView is added here.
         */
        public FavoriteUpdateTask(Context mContext, Recipe mRecipe, boolean favorite, ImageView mImageView) {
            this(mContext, mRecipe, favorite);
            imageView = mImageView;
        }

        /**
         * Returns this so that the listener can be set in the same expression that creates the
         * task, before execute is called.
         */
        public FavoriteUpdateTask setListener(FavoriteListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected void onPreExecute() {
            /* Do nothing */
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return RecipeTable.setFavorite(context, recipe.getId(), favorite);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            /* Do nothing */
            super.onProgressUpdate(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Boolean.TRUE.equals treats a null result as failure instead of throwing on unboxing.
            if(Boolean.TRUE.equals(result)) {
                // The in-memory Recipe is changed only after the row update succeeded, so it does
                // not disagree with the database.
                recipe.setFavorite(favorite);

                /* If there is an image, update it */
                if(imageView != null) {
                    Drawable drawable = null;
                    // Same small drawable in both cases, tinted mm_color_warn for a favorite and
                    // mm_color_dark_gray otherwise.
                    if(recipe.isFavorite())
                        drawable = ColoredDrawables.getColoredDrawable(context, R.drawable.mm_favorite_small, R.color.mm_color_warn);
                    else
                        drawable = ColoredDrawables.getColoredDrawable(context, R.drawable.mm_favorite_small, R.color.mm_color_dark_gray);

                    imageView.setImageDrawable(drawable);
                }

                /* Call the listener */
                if(listener != null)
                    listener.onFavoriteChanged(favorite);
            }
        }
    }

}
