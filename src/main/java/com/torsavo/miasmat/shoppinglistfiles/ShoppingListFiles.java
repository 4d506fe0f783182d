/*
 * Keeps shopping lists as JSON files in a "shopping_lists" directory under the app's files
 * directory. buildShoppingListJson turns a ShoppingListManager into one JSON object, and
 * writeShoppingListFile stores it under a sanitised name with the ".shoppinglist" suffix. The load
 * methods read such files back into JSONObjects, and ShoppingListLoadTask rebuilds a live list
 * from one of them, or from Intent extras, through ShoppingListActivityController. The AsyncTask
 * classes run the load, save, load-all and delete work off the UI thread and report back in
 * onPostExecute, through the activity, a callback or a toast.
 */
package com.torsavo.miasmat.shoppinglistfiles;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.RecipeSection;
import com.torsavo.miasmat.dao.shoppinglist.RecipeShoppingList;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListActivityController;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListByShopGroup;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderRecipeGroup;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;
import com.torsavo.miasmat.preferences.RecipeUpdatePreferences.RecipeUpdate;
import com.torsavo.miasmat.util.TextFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListFiles {

    /**
     * Unlike delete and exists, this uses fileName as given, without toFileName, so the caller
     * must pass the name on disk including the suffix. Any failure, such as a missing file, a read
     * error or invalid JSON, is caught and gives null.
     */
    public static JSONObject loadShoppingList( final String fileName, final Context mContext ) {
        JSONObject jsonList = null;

        // Check that the directories have been created, otherwise don't bother to load the files
        if( shoppingListDirExists(mContext) ) {
            try {
                File mDir = new File( mContext.getFilesDir(), SHOPPING_LISTS_PATH );
                File mFile = new File( mDir, fileName );

                FileInputStream mFileInputStream = new FileInputStream(mFile);

                BufferedReader reader = new BufferedReader(new InputStreamReader(mFileInputStream));
                StringBuilder cSb = new StringBuilder();
                String cString;
                // readLine drops the line breaks, so the lines are joined directly before parsing.
                while ((cString = reader.readLine()) != null) {
                    cSb.append(cString);
                }
                reader.close();
                mFileInputStream.close();

                jsonList = new JSONObject(cSb.toString());
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return jsonList;
    }

    /**
     * Returns every parsable saved list except the automatic save, sorted newest first by
     * timestamp. A missing directory gives an empty list.
     */
    public static ArrayList<JSONObject> loadAllShoppingLists( final Context mContext ) {

        ArrayList<JSONObject> jsonLists;

        File mDir = new File(mContext.getFilesDir(), SHOPPING_LISTS_PATH);

        if( !mDir.isDirectory() ) {
            jsonLists = new ArrayList<>( 0 );
        } else {
            File[] mFiles = mDir.listFiles( new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(FILE_SUFFIX);
                }
            });

            jsonLists = new ArrayList<>(mFiles.length);

            for ( File mFile : mFiles) {
                // The automatic save is not considered a saved file
                if(mFile.getName().equals(FILENAME_AUTOMATIC_SAVE))
                    continue;

                // A file that cannot be read or parsed gives null and is left out.
                JSONObject mJsonObject = loadShoppingList(mFile.getName(), mContext);
                if (mJsonObject != null)
                    jsonLists.add(mJsonObject);
            }

            Collections.sort(jsonLists, new ShoppingListTimestampComparator(true));
        }

        return jsonLists;
    }

    /**
     * The filter matches only the exact automatic-save name, so at most one file can match. When
     * the file is absent or unreadable the result stays null.
     */
    public static JSONObject loadAutomaticSave( final Context mContext ) {
        JSONObject jsonList = null;

        File mDir = new File(mContext.getFilesDir(), SHOPPING_LISTS_PATH);

        if( mDir.isDirectory() ) {
            File[] mFiles = mDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals(FILENAME_AUTOMATIC_SAVE);
                }
            });

            if (mFiles != null && mFiles.length == 1) {
                JSONObject mJsonObject = loadShoppingList( mFiles[0].getName(), mContext );
                if( mJsonObject != null ) {
                    jsonList = mJsonObject;
                }
            }
        }

        return jsonList;
    }

    /**
     * Synchronized on the class, so concurrent save tasks write one at a time. The automaticSave
     * flag is stored in the file as isAutomaticBackup.
     */
    private static synchronized boolean saveShoppingList( final ShoppingListManager shoppingList,
                                                         final String fileName,
                                                         final boolean automaticSave,
                                                         Context mContext ) {

        // When building the JSON fails, nothing is written and false is returned, so the save task
        // shows its error toast.
        JSONObject jFile = buildShoppingListJson(shoppingList, fileName, automaticSave);
        boolean saved = false;
        if( jFile != null ) {
            saved = writeShoppingListFile( jFile.toString(), fileName, mContext );
        }

        return saved;
    }

    /**
     * Serialises the list into the version-1 layout that ShoppingListLoadTask reads back. Each
     * recipe entry gets "id", "name", "count" and "selectedIngredients", a list of groups with
     * "ids" of checked ingredients. Any JSON failure or a recipe without a section makes the whole
     * result null.
     */
    static private JSONObject buildShoppingListJson(final ShoppingListManager shoppingList,
                                                    final String nameExplicit,
                                                    final boolean automaticSave) {

        JSONObject mJFile;
        JSONObject cJRecipe = null;

        HashMap<Integer, Recipe> mRecipesById = shoppingList.getRecipes();
        ArrayList<UserDefinedShoppingListItem> userDefinedItems = shoppingList.getUserItems();

        JSONObject cJSection;
        Ingredient mIngredient;
        // The enum constant's name is stored, and on load it is passed as the sortOrder string to
        // restoreList.
        String sortOrder = shoppingList.getMode().name();
        String summary = shoppingList.getSummary();
        String dateExplicit = TextFormatter.currentDateText();
        String timestamp = TextFormatter.currentDateTime();
        JSONArray jRecipes = new JSONArray();

        // The two pairs of modes store groups differently. Recipe modes keep the recipe's own
        // ingredient-group headers, while shop-group modes store one unnamed group per recipe. A
        // mode not listed here leaves the recipes array empty.
        switch( shoppingList.getMode() ) {
            case BY_RECIPE_ASCENDING:
            case BY_RECIPE_DESCENDING:
                // The cast relies on recipe modes always being backed by a RecipeShoppingList. The
                // shop-group branch relies on the same for ShoppingListByShopGroup.
                RecipeShoppingList listController = (RecipeShoppingList) shoppingList.getList();

                // Include all recipes
                for (int mRecipeId : mRecipesById.keySet()) {
                    Recipe cRecipe = mRecipesById.get(mRecipeId);
                    int quantity = shoppingList.getRecipeQuantity(mRecipeId);
                    String cRecipeName = cRecipe.getName();

                    // Build the recipe section
                    RecipeSection cSection = listController.findSection(mRecipeId);

                    // One recipe without a section aborts the whole save, not just that recipe.
                    if(cSection == null) return null;

                    cJRecipe = new JSONObject();
                    try {
                        cJRecipe.put("id",    mRecipeId);
                        cJRecipe.put("name",  cRecipeName);
                        cJRecipe.put("count", quantity);

                        JSONArray cCheckedIngredients = new JSONArray();

                        JSONObject cJIngredientGroup;
                        JSONArray jIngredientIds = new JSONArray();
                        String cIngredientGroupName = null;
                        ShoppingListItem cItem;
                        ShoppingListHeaderRecipeGroup cRecipeGroupHeader;

                        // Items are walked in display order. A header closes the open group and
                        // starts a new one, and a checked ingredient adds its id to the open
                        // group. For example, [header A, ingredient 1 checked, ingredient 2,
                        // header B, ingredient 3 checked] becomes [{A:[1]}, {B:[3]}].
                        for (int i = 0; i < cSection.getItemCount(); i++) {
                            cItem = cSection.getItem(i);

                            if (cItem instanceof ShoppingListHeaderRecipeGroup) {
                                cRecipeGroupHeader = (ShoppingListHeaderRecipeGroup) cItem;

                                // Save the group
                                if(cIngredientGroupName != null) {
                                    cJIngredientGroup = new JSONObject();
                                    cJIngredientGroup.put("groupName", cIngredientGroupName);
                                    cJIngredientGroup.put("ids", jIngredientIds);
                                    cCheckedIngredients.put(cJIngredientGroup);
                                }

                                // Prepare a new group
                                cIngredientGroupName = cRecipeGroupHeader.getText();
                                jIngredientIds = new JSONArray();
                            } else if (cItem instanceof Ingredient) {
                                mIngredient = (Ingredient) cItem;

                                if (mIngredient.isChecked()) {
                                    jIngredientIds.put(mIngredient.getIngredientId());
                                }
                            }
                        }
                        // Save the last group
                        cJIngredientGroup = new JSONObject();
                        cJIngredientGroup.put("groupName", cIngredientGroupName);
                        cJIngredientGroup.put("ids", jIngredientIds);
                        cCheckedIngredients.put(cJIngredientGroup);
                        cJRecipe.put("selectedIngredients", cCheckedIngredients);
                    } catch (JSONException e) {
                        return null;
                    }
                    jRecipes.put(cJRecipe);
                }
                break;
            case BY_SHOP_GROUP:
            case BY_SHOP_GROUP_SUMMING:
                // The mapping from the recipe ids to the JSONArrays of the checked ingredients
                HashMap<Integer, JSONArray> mIngredientMap = new HashMap<>();
                JSONArray cCheckedIngredients;

                ShoppingListByShopGroup mShopGroups = (ShoppingListByShopGroup) shoppingList.getList();

                // Get the recipes and ingredients
                HashMap<Integer, Recipe> mRecipesMap = mShopGroups.getRecipes();
                // Recipes and their ingredients come from the shop-group list itself, while
                // quantities are read from shoppingList further down.
                HashMap<Integer, IngredientsInRecipe> mIngredientsMap = mShopGroups.getIngredientsByRecipe();

                // Initialize the ingredients-selected map
                for(int mRecipeId : mRecipesMap.keySet()) {
                    mIngredientMap.put(mRecipeId, new JSONArray());

                    // Fill the map with the checked ingredients
                    IngredientsInRecipe cIngredientList = mIngredientsMap.get(mRecipeId);
                    // A recipe with no ingredient list in the map keeps its empty array.
                    if( cIngredientList != null ) {
                        for (int i = 0; i < cIngredientList.getIngredientCount(); i++) {
                            // If the ingredient is checked, save it
                            mIngredient = cIngredientList.getIngredient(i);
                            if (mIngredient.isChecked()) {
                                cCheckedIngredients = mIngredientMap.get(mRecipeId);
                                cCheckedIngredients.put(mIngredient.getIngredientId());
                                mIngredientMap.put(mRecipeId, cCheckedIngredients);
                            }
                        }
                    }
                }

                for( int recipeId : mIngredientMap.keySet() ) {
                    String recipeName = mRecipesMap.get(recipeId).getName();
                    int quantity = shoppingList.getRecipeQuantity(recipeId);
                    cCheckedIngredients = mIngredientMap.get( recipeId );

                    cJRecipe = new JSONObject();
                    JSONArray cJIngredientGroups = new JSONArray();
                    // The single group has no "groupName", because shop-group mode flattens the
                    // checked ingredients of a recipe into one set.
                    JSONObject cJIngredientGroup = new JSONObject();

                    // Save the recipe
                    try {
                        cJIngredientGroup.put("ids", cCheckedIngredients);
                        cJIngredientGroups.put(cJIngredientGroup);
                        cJRecipe.put("id", recipeId);
                        cJRecipe.put("name", recipeName);
                        cJRecipe.put("count", quantity);
                        cJRecipe.put("selectedIngredients", cJIngredientGroups);

                        // Push the recipe to the JSON array
                        jRecipes.put( cJRecipe );
                    } catch (JSONException e) {
                        return null;
                    }
                }

                break;
        }

        JSONArray jUserDefinedItems = new JSONArray();

        // Each user item keeps its text and its active and selected flags. One failing item makes
        // the whole build return null.
        for( UserDefinedShoppingListItem cShoppingListItem : userDefinedItems) {
            try {
                JSONObject mJUserDefinedItem = new JSONObject();

                mJUserDefinedItem.put("text", cShoppingListItem.getText());
                mJUserDefinedItem.put("isActive", cShoppingListItem.isActive());
                mJUserDefinedItem.put("selected", cShoppingListItem.isSelected());
                jUserDefinedItems.put(mJUserDefinedItem);
            } catch ( JSONException e ) {
                e.printStackTrace();
                return null;
            }
        }

        mJFile = new JSONObject();
        try {
            // fileVersion is what timestampOf checks. Only version 1 yields a timestamp for
            // sorting.
            mJFile.put("fileVersion", SHOPPING_LIST_VERSION_1);
            mJFile.put("isAutomaticBackup", automaticSave);
            mJFile.put("name", nameExplicit);
            mJFile.put("dateExplicit", dateExplicit);
            mJFile.put("timestamp", timestamp);
            mJFile.put("sortOrder", sortOrder);
            mJFile.put("recipes", jRecipes);
            mJFile.put("userDefinedItems", jUserDefinedItems);
            mJFile.put("notes",   summary);
        } catch ( JSONException e ) {
            e.printStackTrace();
            return null;
        }

        return mJFile;
    }

    /**
     * The name goes through toFileName, so both "Party #2" and "Party #2.shoppinglist" resolve to
     * "Party 2.shoppinglist". File.delete returns false when the file does not exist.
     */
    public static boolean deleteShoppingList( final String fileName, final Context context ) {
        File mDir = new File(context.getFilesDir(), SHOPPING_LISTS_PATH);

        File dpFile = new File(mDir, toFileName(fileName));
        return dpFile.delete();
    }

    public static boolean shoppingListExists( final String fileName, final Context context ) {
        File mDir = new File(context.getFilesDir(), SHOPPING_LISTS_PATH);

        File dpFile = new File(mDir, toFileName(fileName));

        return dpFile.exists();
    }

    /**
     * Creates the directory if needed. An existing file with the same sanitised name is
     * overwritten, because FileOutputStream truncates it.
     */
    private static boolean writeShoppingListFile( final String jsonFile, final String fileName,
                                           final Context context ) {
        boolean result = false;

        // Abort if the shopping lists directory cannot be accessed
        if( !ensureShoppingListDir(context) ) {
            return false;
        }

        try {
            File mDir = new File(context.getFilesDir(), SHOPPING_LISTS_PATH);

            File mFile = new File(mDir, toFileName(fileName));
            FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android, so æøå in
                // names and texts keep their encoding.
                mFileOutputStream.write(jsonFile.getBytes());
            } finally {
                mFileOutputStream.close();
            }

            result = true;
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * isDirectory is checked first, so an existing directory returns true without calling mkdirs.
     * mkdirs returns false when the directory cannot be created.
     */
    private static boolean ensureShoppingListDir( final Context context ) {
        File mDir = new File( context.getFilesDir(), SHOPPING_LISTS_PATH );

        return mDir.isDirectory() || mDir.mkdirs();
    }

    /**
     * The read path only checks for the directory and never creates it.
     */
    private static boolean shoppingListDirExists( final Context context ) {
        File mDir = new File( context.getFilesDir(), SHOPPING_LISTS_PATH );

        return mDir.isDirectory();
    }

    /**
     * Sanitises the name, keeps at most 242 characters, then appends ".shoppinglist". A
     * 300-character name keeps its first 242 characters plus the suffix.
     */
    private static String toFileName( final String fileNameNoSuffix ) {
        String fileName = sanitizeName( fileNameNoSuffix );

        // MAX_FILENAME_LENGTH is 242. For example, a 242-character name is kept whole, and a
        // 243-character name loses its last character.
        if( fileName.length() > MAX_FILENAME_LENGTH) {
            fileName = fileName.substring(0, MAX_FILENAME_LENGTH);
            fileName += FILE_SUFFIX;
            return fileName;
        } else {
            return fileName + FILE_SUFFIX;
        }
    }

    /**
     * replace removes every occurrence of the suffix, not just the trailing one. The regex then
     * keeps only ASCII letters, digits, æøåÆØÅ, underscore, space and hyphen, so "Party #2"
     * becomes "Party 2".
     */
    private static String sanitizeName( final String fileName ) {
        String name = fileName;

        if( fileName.endsWith(FILE_SUFFIX) ) {
            name = fileName.replace(FILE_SUFFIX, "");
        }

        return name.replaceAll("[^a-zA-Z0-9æøåÆØÅ_ -]", "");
    }

    /*
     Loading shopping lists
     */

    public static class ShoppingListLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Rebuilds a shopping list on a background thread and hands it to the activity in
         * onPostExecute. recipes holds the saved per-recipe JSON entries that restoreList uses
         * together with recipeIds and recipeCounts.
         */
        private MiasMatActivity activity;
        /**
         * Number of recipes actually found in the database, not the number requested.
         */
        private int recipeCount = 0;

        private int fileVersion;
        private boolean isAutomaticBackup;

        private String sortOrder;
        /**
         * Only the JSON constructor sets this. With the Intent constructor it stays null, so no
         * recipe is added after the restore.
         */
        RecipeUpdate importData = null;

        private ShoppingListActivityController builder;

        private int[] recipeIds;
        private SparseIntArray recipeCounts;
        private JSONArray recipes;
        private ArrayList<UserDefinedShoppingListItem> userDefinedItems;

        String[] missingRecipeNames;

        /**
         * Reads the version-1 file layout. recipeIds keeps the file's order, and recipeCounts maps
         * each id to its saved "count", so a repeated id keeps the last count.
         */
        public ShoppingListLoadTask( MiasMatActivity activity, JSONObject jShoppingList,
                                     boolean isAutomaticFile, RecipeUpdate importData ) {
            this.activity = activity;

            fileVersion = jShoppingList.optInt("fileVersion");
            isAutomaticBackup = isAutomaticFile;
            this.importData = importData;
            sortOrder = jShoppingList.optString("sortOrder");
            JSONArray jRecipes = jShoppingList.optJSONArray("recipes");
            JSONArray jUserDefinedItems = jShoppingList.optJSONArray("userDefinedItems");

            // Read the recipe ids and quantities from the saved JSONArray
            recipeIds = new int[jRecipes.length()];
            recipeCounts = new SparseIntArray(jRecipes.length());
            JSONObject jRecipe;
            for(int n = 0; n < jRecipes.length(); n++) {
                jRecipe = jRecipes.optJSONObject(n);

                // Save the id and quantity tot he arrays
                recipeIds[n] = jRecipe.optInt("id");
                recipeCounts.put(recipeIds[n], jRecipe.optInt("count"));
            }

            // Parse user defined item JSONArray into ArrayList<UserDefinedShoppingListItem>
            userDefinedItems = new ArrayList<>(jUserDefinedItems.length());
            for(int n = 0; n < jUserDefinedItems.length(); n++) {
                JSONObject jItem = jUserDefinedItems.optJSONObject(n);
                // Every item is parsed with the version-1 form regardless of the fileVersion read
                // above.
                userDefinedItems.add(new UserDefinedShoppingListItem(jItem, SHOPPING_LIST_VERSION_1));
            }

            this.recipes = jRecipes;
        }

        /**
         * Intent extras carry recipeIds and recipeCounts as parallel arrays of the same length,
         * the per-recipe JSON as a string, and the user items as a serialised ArrayList.
         */
        public ShoppingListLoadTask( MiasMatActivity activity, Intent intent, boolean isAutomaticFile ) {
            this.activity = activity;

            fileVersion = intent.getIntExtra("fileVersion", SHOPPING_LIST_VERSION_1);
            isAutomaticBackup = isAutomaticFile;

            // Handle the shopping list data from the intent
            sortOrder = intent.getStringExtra("sortOrder");
            JSONArray jRecipes = null;

            recipeIds = intent.getIntArrayExtra("recipeIds");
            int[] recipeQuantities = intent.getIntArrayExtra("recipeCounts");
            String recipesArray = intent.getStringExtra("recipesArray");

            // Read the recipe ids and quantities from the Intent
            recipeCounts = new SparseIntArray(recipeIds.length);
            for(int n = 0; n < recipeIds.length; n++) {
                // Save the id and quantity to the arrays
                recipeCounts.put(recipeIds[n], recipeQuantities[n]);
            }

            // Unparsable recipe JSON leaves recipes null, which is then passed on to restoreList
            // as is.
            try {
                jRecipes = new JSONArray(recipesArray);
            } catch(JSONException e) {
                jRecipes = null;
            }

            userDefinedItems = (ArrayList<UserDefinedShoppingListItem>)
                    intent.getSerializableExtra("userDefinedItems");

            this.recipes = jRecipes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Database lookup and list rebuilding run here off the UI thread. Only onPostExecute
            // touches the activity's UI.
            ArrayList<Recipe> recipes = RecipeTable.queryByIds(activity, recipeIds);
            recipeCount = recipes.size();

            // Build the shopping list in the loading process
            builder = new ShoppingListActivityController(activity);
            // The builder is filled from the loaded recipes, the saved sort order, the quantities
            // and the per-recipe JSON. Its String[] result is kept for the activity.
            missingRecipeNames = builder.restoreList(activity, recipes, sortOrder,
                    recipeCounts, this.recipes, userDefinedItems);

            if(importData != null) {
                // The import is applied after the restore, so the recipe is added on top of the
                // restored list by countChange.
                builder.addRecipeById(activity, importData.recipeId, importData.countChange);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground has finished, so builder and
            // missingRecipeNames are already set.
            activity.applyLoadedShoppingList(builder, missingRecipeNames, isAutomaticBackup, recipeCount);
        }
    }

    /*
    Saving shopping lists
     */

    public static class ShoppingListSaveTask extends AsyncTask<Void, Void, Boolean> {
        private boolean automatic;
        private ShoppingListManager shoppingList;
        private String fileName;
        private final Context context;

        /**
         * "automatic_save" is turned by toFileName into "automatic_save.shoppinglist", which
         * equals FILENAME_AUTOMATIC_SAVE. This is how loadAutomaticSave finds it and
         * loadAllShoppingLists skips it.
         */
        public ShoppingListSaveTask( ShoppingListManager shoppingList, Context context) {
            this( shoppingList, "automatic_save", true, context );
        }
        public ShoppingListSaveTask( ShoppingListManager shoppingList, String fileName, boolean automatic,
                                     Context context) {
            this.shoppingList = shoppingList;
            this.fileName = fileName;
            this.automatic = automatic;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // saveShoppingList is synchronized on the class, so overlapping save tasks write their
            // files one after another.
            return saveShoppingList(shoppingList, fileName, automatic, context);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute( final Boolean saved ) {
            // The identity comparison works because autoboxing a boolean uses Boolean.valueOf,
            // which returns the shared Boolean.FALSE instance.
            if( saved == Boolean.FALSE ) {
                // Show a message
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                context.getString(R.string.mm_error_saving_shopping_list_to_file),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /*
    Loading all shopping lists
     */

    public static class ShoppingListLoadAllTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {

        private ShoppingListsCallback callback;
        private Context context;

        public ShoppingListLoadAllTask( Context context, ShoppingListsCallback callback ) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(Void... params) {
            return loadAllShoppingLists(context);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute( final ArrayList<JSONObject> shoppingLists ) {
            // The callback runs on the UI thread with the lists already sorted newest first.
            if( shoppingLists != null )
                callback.onShoppingListsLoaded(shoppingLists);
        }
    }

    /*
    Deleting shopping lists
     */

    public interface ShoppingListDeleteCallback {
        public void onDeleted( boolean success, int position );
    }

    /**
     * Deletes one saved list by display name. The listener always gets the result together with
     * the list position it was started for.
     */
    public static class ShoppingListDeleteTask extends AsyncTask<Void, Void, Boolean> {

        private String fileName;
        private Context context;
        private int position;
        private ShoppingListDeleteCallback listener = null;

        public ShoppingListDeleteTask( String fileName, Context context, int position,
                                       ShoppingListDeleteCallback listener ) {

            this.fileName = fileName;
            this.context = context;
            this.position = position;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteShoppingList(fileName, context);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute( final Boolean success ) {
            if( listener != null ) {
                // The listener is notified before the failure toast, and also when deletion fails.
                listener.onDeleted( success, position );
            }

            if( success == Boolean.FALSE ) {
                // Show a message
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                context.getString(R.string.mm_error_deleting_shopping_list_file),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public interface ShoppingListsCallback {
        public void onShoppingListsLoaded( ArrayList<JSONObject> shoppingLists );
    }

    /**
     * Compares saved-list JSON objects by their "timestamp" strings. With newestFirst true the
     * order is reversed, so the latest timestamp comes first.
     */
    private static class ShoppingListTimestampComparator implements Comparator {

        /**
         * Has no effect, because the only constructor always overwrites it.
         */
        private boolean newestFirst = true;

        public ShoppingListTimestampComparator( boolean newestFirst ) {
            this.newestFirst = newestFirst;
        }

        public int compare(Object lhs, Object rhs) {
            // Cast the objects to JSONObjects and compare
            return compareTimestamps( (JSONObject) lhs, (JSONObject) rhs);
        }

        private String timestampOf( final JSONObject shoppingList ) {
            String timestamp = "";

            // Unknown file versions get an empty timestamp, which sorts after every real timestamp
            // when newestFirst is true.
            switch( shoppingList.optInt("fileVersion") ) {
                case SHOPPING_LIST_VERSION_1:
                    timestamp = shoppingList.optString("timestamp");
                    break;
            }

            return timestamp;
        }

        /**
         * Plain lexicographic String comparison, so the time order holds only as far as the
         * timestamp text sorts the same way.
         */
        public int compareTimestamps( JSONObject lhs, JSONObject rhs ) {
            String tsLhs = timestampOf( lhs );
            String tsRhs = timestampOf( rhs );

            return newestFirst ? tsRhs.compareTo(tsLhs) : tsLhs.compareTo(tsRhs);
        }
    }

    /**
     * The only file version written, and the only one timestampOf and the user-item parser are
     * given.
     */
    private static final int SHOPPING_LIST_VERSION_1 = 1;

    private static final String SHOPPING_LISTS_PATH = "shopping_lists";
    private static final String FILE_SUFFIX         = ".shoppinglist";
    /**
     * Public so callers can recognise the automatic-save file by its name on disk.
     */
    public static final String FILENAME_AUTOMATIC_SAVE = "automatic_save.shoppinglist";
    /**
     * The limit applies to the sanitised name before the suffix is added, so that a name of
     * one-byte characters and the suffix fit the 255 bytes of a file name.
     */
    private static final int MAX_FILENAME_LENGTH    = 255 - FILE_SUFFIX.length();

}
