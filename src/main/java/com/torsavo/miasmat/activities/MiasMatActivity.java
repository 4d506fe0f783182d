/*
 * Runs the app's main screen: a drawer, a toolbar and a two-page fragment whose page 0 lists
 * recipes and whose page 1 shows the shopping list. Recipe queries run either through
 * DatabaseManager.search callbacks or on named background threads. Their results come back through
 * runOnUiThread into applyRecipes, which hands them to the shared filteredRecipeList. Child
 * screens are started with request codes 0 to 5, and onActivityResult acts on what they send back.
 * onCreate builds or restores the shared controllers, and onResume loads the automatic
 * shopping-list save once per fresh start and registers listeners. onPause unregisters those
 * listeners, and onDestroy saves the shopping list.
 */
package com.torsavo.miasmat.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.dao.DefaultRecipeList;
import com.torsavo.miasmat.dao.FilteredRecipeList;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.RecipeSource;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListActivityController;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListHost;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.FilterCriteria;
import com.torsavo.miasmat.database.RecipeDifficultyTable;
import com.torsavo.miasmat.database.RecipeSearch;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.database.RecipesCallback;
import com.torsavo.miasmat.gui.dialogs.ShoppingDialogs;
import com.torsavo.miasmat.gui.fragments.filteredrecipes.FilteredRecipesFragment;
import com.torsavo.miasmat.gui.fragments.main.MainFragment;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListFragment;
import com.torsavo.miasmat.network.ServerApi;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.preferences.DeletedRecipesPreferences;
import com.torsavo.miasmat.preferences.RecipeUpdatePreferences;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;
import com.torsavo.miasmat.services.ScheduleUpdateReciever;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles;
import com.torsavo.miasmat.intents.ShareIntents;
import com.torsavo.miasmat.util.ColoredDrawables;
import com.torsavo.miasmat.util.RecipeSharer;
import com.torsavo.miasmat.util.TextFormatter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hosts callbacks for preference changes, drawer navigation, shopping-list events and new-recipe
 * broadcasts. Many public methods are synchronized on this activity, so those methods run one at a
 * time even when background threads and the UI thread call them together.
 */
public class MiasMatActivity
    extends AppCompatActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener,
        TrackedScreen, ShoppingListHost, NewRecipesListener
{
    /**
     * Pager fragment that holds both pages. It is created in onCreate, or on recreation replaced
     * by the instance stored under "mmact01". Many methods check it for null because onCreate can
     * return before it is set.
     */
    private MainFragment mainFragment = null;

    /**
     * Recipe source shown on page 0. It is created as a DefaultRecipeList in onCreate or onResume
     * whenever it is still null, and every query result reaches it through applyRecipes.
     */
    private FilteredRecipeList filteredRecipeList = null;

    /**
     * Shopping-list controller shared by the menus, dialogs and load tasks.
     * applyLoadedShoppingList replaces it with the instance a load task produced.
     */
    private ShoppingListActivityController shoppingList = null;

    /**
     * A new receiver is built in each onResume and unregistered in the matching onPause, so at
     * most one is registered at a time.
     */
    private NewRecipesReceiver newRecipesReceiver = null;

    /**
     * True on a fresh start or when a new-recipes intent carries the "lappactivity" flag. onResume
     * uses it once to load the automatic shopping-list save and then resets it.
     */
    private boolean restoreAutoSave = false;

    /**
     * Set when filter results arrive before the page 0 fragment exists. onResume then hands
     * pendingRecipes to that fragment and clears both fields.
     */
    private boolean hasPendingRecipes = false;

    private ArrayList<Recipe> pendingRecipes;

    /**
     * Enables thread/vm policy at the first available time after startup.
     */
    private static void setupStrictMode()
    {
        // From Jelly Bean on, the policy is posted to the front of the current thread's message
        // queue, so it runs as the next message instead of inside onCreate. On Gingerbread up to
        // Jelly Bean it is applied at once. Older versions have no StrictMode class, so nothing is
        // done there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            new Handler().postAtFrontOfQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    applyStrictMode();
                }
            });
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            applyStrictMode();
        }
    }

    /**
     * Enables thread/vm policy.
     */
    private static void applyStrictMode()
    {
        // Detect all thread and VM policy violations
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().build());
    }

    /**
     * Order matters here. Setup, the launch intent, layout, toolbar and drawer come first, then
     * the controllers, then either a first load or a state restore, and last the fragment
     * transaction that shows mainFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Redoes the app setup when the process was restarted without passing through
        // LoadingAppActivity. It runs before super.onCreate so the setup exists before restored
        // fragments are recreated.
        if (LoadingAppActivity.isSetupComplete() == false)
        {
            LoadingAppActivity.setupAfterAppRestart(this);
        }

        super.onCreate(savedInstanceState);

        // A recreated activity gets its shopping list back from the saved bundle, so the automatic
        // save is loaded only when there is no saved state.
        restoreAutoSave = savedInstanceState == null;

        Intent intent = getIntent();

        // Launched from a new-recipes notification. On a fresh instance mainFragment and
        // shoppingList are still null, so buildLoadingIntent returns an intent whenever this extra
        // is set. Without the "lappactivity" flag the loading screen is started and onCreate stops
        // before any layout is set.
        if (intent.getBooleanExtra("com.torsavo.miasmat.action.NewRecipes", false))
        {
            if (intent.getBooleanExtra("lappactivity", false))
            {
                restoreAutoSave = true;
            }
            else
            {
                Intent loadingAppIntent = buildLoadingIntent(intent);

                if (loadingAppIntent != null)
                {
                    startActivity(loadingAppIntent);
                    return;
                }
            }

            // Analytics receives the notification ids only when the array exists and holds at
            // least one id.
            int[] notification_ids = intent.getIntArrayExtra("notification_new_recipes_ids");
            if (notification_ids != null && notification_ids.length > 0)
            {
                AnalyticsEvents.notifyRecipesOpened(this, notification_ids);
            }
        }

        // The application class holds the flag as a static field, so StrictMode is turned on for
        // every launch or for none.
        if (MiasMatApplication.strictModeEnabled)
        {
            setupStrictMode();
        }

        setContentView(R.layout.mm_miasmat_activity);

        // The update scheduler is started both as a service and through a broadcast of its action,
        // so each creation of this screen triggers scheduling again.
        Intent scheduleIntent = new Intent(this, ScheduleUpdateReciever.class);
        startService(scheduleIntent);

        Intent schedule_intent = new Intent("com.torsavo.miasmat.action.ScheduleUpdateReceiver");
        sendBroadcast(schedule_intent);


        Toolbar toolbar = (Toolbar) findViewById(R.id.mm_main_toolbar);

        // Making the toolbar the support action bar is what lets onCreateOptionsMenu place its
        // items in it.
        setSupportActionBar(toolbar);

        NavigationView navigationView = (NavigationView) findViewById(R.id.mm_navigationview);
        // The layout may have no navigation view, so each drawer lookup in this class checks for
        // null. The header link opens the server base URL in whatever app handles ACTION_VIEW.
        if (navigationView != null)
        {
            navigationView.setNavigationItemSelectedListener(this);

            View header = navigationView.getHeaderView(0);
            View linkLayout = header.findViewById(R.id.mm_navigation_drawer_link_layout);

            if (linkLayout != null)
            {
                linkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String serverBaseUrl = ServerApi.getBaseUrl();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(serverBaseUrl));
                        startActivity(intent);
                    }
                });
            }
        }


        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.mm_drawer_layout);

        // The toggle ties the drawer to the toolbar's navigation button, and app_name serves as
        // both accessibility strings. syncState puts the icon in the drawer's current state.
        ActionBarDrawerToggle toggle =
            new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name)
            {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        if (drawerLayout != null)
            drawerLayout.addDrawerListener(toggle);

        toggle.syncState();

        // On a new instance these fields are null. They must exist before restoreState, which
        // calls into shoppingList and filteredRecipeList.
        if (shoppingList == null)
        {
            shoppingList = new ShoppingListActivityController(this);
        }

        if (filteredRecipeList == null)
        {
            filteredRecipeList = new DefaultRecipeList(this);
        }

        if (mainFragment == null)
        {
            mainFragment = new MainFragment();
        }


        // A fresh start loads the recipe list with the stored filter and leaves the sort order
        // unchanged (null). A recreated start restores controller state and the fragment instead.
        if (savedInstanceState == null)
        {
            loadRecipes(null); // Initialize the list

            // From Android 13 on, the new-recipes notification shows only with this permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
        else
        {
            restoreState(savedInstanceState);
        }

        // The fragment is registered under the tag "main_fragment", which isOnRootPage looks up.
        // On recreation this is the instance restoreState got back from the fragment manager.
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.mm_fade_in, R.anim.mm_none)
            .replace(R.id.mm_content_frame, mainFragment, "main_fragment")
            .commit();
    }

    /**
     * The state is stored under keys that restoreState reads back in the same pairing: list state,
     * shopping-list state, and the fragment reference under "mmact01".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (filteredRecipeList != null)
        {
           filteredRecipeList.saveState(outState);
        }

        if (shoppingList != null)
        {
           shoppingList.saveState(outState);
        }

        if (mainFragment != null)
        {
            getSupportFragmentManager().putFragment(outState, "mmact01", mainFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called from onCreate only when a saved bundle exists. Both controllers were already created
     * there. The fragment manager's restored instance replaces the new MainFragment, so the
     * transaction in onCreate reuses it.
     */
    private void restoreState(Bundle state)
    {
        shoppingList.restoreState(state);
        filteredRecipeList.restoreState(state);
        mainFragment = (MainFragment) getSupportFragmentManager().getFragment(state, "mmact01");

        LoadingAppActivity.setupAfterAppRestart(this);
    }


    /**
     * Handles a new-recipes notification that reaches the running activity. If setup is incomplete
     * or a controller is missing, the loading screen is started instead. Otherwise the
     * notification is recorded, any stored recipe-count change is applied, and the recipe list is
     * reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("com.torsavo.miasmat.action.NewRecipes", false))
        {
            Intent loadingAppIntent = buildLoadingIntent(intent);

            if (loadingAppIntent != null)
            {
                startActivity(loadingAppIntent);
            }
            else
            {
                int[] notification_ids = intent.getIntArrayExtra("notification_new_recipes_ids");
                if (notification_ids != null && notification_ids.length > 0)
                {
                    AnalyticsEvents.notifyRecipesOpened(this, notification_ids);
                }

                // A stored update holds a recipe id and a count change, for example id 12 with +2.
                // That change is added to the shopping list through addRecipeById.
                RecipeUpdatePreferences.RecipeUpdate recipeUpdate = RecipeUpdatePreferences.loadRecipeUpdate(this);
                if (recipeUpdate != null)
                {
                    shoppingList.addRecipeById(this, recipeUpdate.recipeId, recipeUpdate.countChange);
                    // Applied once: a later notification must not add the same change again.
                    RecipeUpdatePreferences.clearRecipeUpdate(this);
                }

                refreshNewRecipes(intent);
            }
        }
    }

    /**
     * Returns null when setup is complete and both mainFragment and shoppingList exist, meaning
     * the caller can handle the intent here. Otherwise only an intent flagged as new recipes
     * yields a LoadingAppActivity intent, which carries the flag and the notification ids. Any
     * other intent gets null.
     */
    private Intent buildLoadingIntent(Intent intent)
    {
        if (LoadingAppActivity.isSetupComplete() && mainFragment != null && shoppingList != null)
        {
            return null;
        }
        else
        {
            // Start the loading activity - with new recipes set

            Intent loadingAppIntent = new Intent(this, LoadingAppActivity.class);
            // MAIN with LAUNCHER makes the loading screen start the same way as a launch from the
            // home screen.
            loadingAppIntent.setAction(Intent.ACTION_MAIN);
            loadingAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            if (intent.getBooleanExtra("com.torsavo.miasmat.action.NewRecipes", false))
            {
                int[] newRecipeIds = intent.getIntArrayExtra("notification_new_recipes_ids");

                loadingAppIntent.putExtra("com.torsavo.miasmat.action.NewRecipes", true);
                loadingAppIntent.putExtra("notification_new_recipes_ids", newRecipeIds);

                return loadingAppIntent;
            }
            else
            if (intent.getBooleanExtra("com.torsavo.miasmat.action.NewWeekMenus", false))
            {
            }
        }

        return null;
    }

    /**
     * Request codes match the start calls: 0 about, 1 preferences, 2 filter, 3 recipe, 4 saved
     * lists, 5 ingredient. The branches act on any non-null intent whatever the result code, and
     * every returned intent also goes through refreshNewRecipes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 0: // About app
            {
                break;
            }
            case 1: // Preferences
            {
                // "data" contains the extras.
                if (intent != null)
                {
                    // The decimal separator preference may have changed, so the formatter is
                    // rebuilt before the shopping list is redrawn with it.
                    TextFormatter.initDecimalFormat(this);

                    refreshShoppingList();

                    filteredRecipeList.refresh(false);

                    // Page 1 is the shopping list. The keep-screen-on flag is set only there, and
                    // only when the preference allows it; otherwise it is cleared, so turning the
                    // preference off also takes effect.
                    if (mainFragment.getCurrentItem() == 1 && AppPreferences.isShoppingListKeepScreenOn(this))
                    {
                        addKeepScreenOn();
                    }
                    else
                    {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                break;
            }
            case 2: // Filter recipes
            {
                // "data" contains the extras.
                if (intent != null)
                {
                    // The filter screen returns its choices in the "fra_bundle" bundle, and a
                    // query runs only when "performSearch" is true. A missing time bound falls
                    // back to the seeker's integer resource, so a bundle without "timeLower"
                    // searches from the slider minimum.
                    Bundle bundle = intent.getBundleExtra("fra_bundle");

                    boolean performSearch = intent.getBooleanExtra("performSearch", false);

                    if (performSearch)
                    {
                        final String searchString = bundle.getString("searchString");

                        int minTime = bundle.getInt("timeLower", getResources().getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min));
                        int maxTime = bundle.getInt("timeUpper", getResources().getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max));

                        String difficulty = bundle.getString("difficulty");

                        boolean vegetarian = bundle.getBoolean("vegetarian", false);
                        boolean vegan = bundle.getBoolean("vegan", false);

                        String[] categories = bundle.getStringArray("categories");
                        String[] tags = bundle.getStringArray("tags");
                        String[] allergens = bundle.getStringArray("allergens");

                        final MiasMatActivity activity = this;

                        FilterCriteria filter = new FilterCriteria(categories, tags, allergens, vegetarian, vegan, minTime, maxTime, difficulty);

                        // The criteria query comes first, and free-text search then narrows only
                        // its results. For example, "  " trims to empty, so hasSearch is false,
                        // the filtered recipes are shown as they are and the sort order is kept.
                        // Text search is also skipped when the filter matched nothing.
                        DatabaseManager.search(this, filter, new RecipesCallback() {
                            @Override
                            public void onRecipesFiltered(ArrayList<Recipe> recipes)
                            {
                                final boolean hasSearch = searchString != null && !searchString.trim().isEmpty();

                                // Need final variables for runOnUiThread
                                final ArrayList<Recipe> recipesFinal = hasSearch && !recipes.isEmpty() ?
                                        RecipeSearch.searchRecipes(searchString, activity, recipes) : recipes;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        applyRecipes(recipesFinal);

                                        if (hasSearch)
                                        {
                                            // Sort search results by newest first
                                            filteredRecipeList.setSortOrder(FilteredRecipeList.SortOrder.POST_DATE_DESC);
                                        }

                                        // applyRecipes has already updated the shared list. If the
                                        // pager has not yet created page 0, the results wait in
                                        // pendingRecipes for the next onResume.
                                        FilteredRecipesFragment frf = (FilteredRecipesFragment) getPageFragment(0);

                                        if (frf != null)
                                        {
                                            frf.setRecipes(recipesFinal);
                                        }
                                        else
                                        {
                                            hasPendingRecipes = true;
                                            pendingRecipes = recipesFinal;
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
                break;
            }
            case 3: // View recipe
            {
                // Check for updated recipes.
                if (intent != null)
                {
                    // The recipe screen returns its chosen count and the possibly changed recipe.
                    // Only the difference is sent to AddRecipeTask: with 2 in the list and 5
                    // returned it adds 3, and with 0 returned it adds -2. Equal counts start no
                    // task.
                    int recipeCount = intent.getIntExtra("recipeCount", -1);
                    Recipe recipe = intent.getParcelableExtra("recipe");
                    boolean openShoppingList = intent.getBooleanExtra("sholis", false);

                    int currentRecipeCount = shoppingList.getRecipeAmount(recipe);
                    if (recipeCount != currentRecipeCount)
                    {
                        ShoppingListManager.AddRecipeTask updateRecipeCount =
                                new ShoppingListManager.AddRecipeTask(shoppingList, this, recipe, recipeCount - currentRecipeCount, false);

                        updateRecipeCount.execute();
                    }

                    // Copies the favorite flag into the shown list and redraws just that recipe,
                    // so the change appears without a reload.
                    filteredRecipeList.setFavorite(recipe.getId(), recipe.isFavorite());
                    filteredRecipeList.notifyRecipeChanged(recipe.getId());

                    // The user already chose a count in the recipe screen, so a stored pending
                    // change is dropped.
                    RecipeUpdatePreferences.clearRecipeUpdate(this);

                    if (openShoppingList)
                    {
                        selectTab(1);
                    }
                }
                break;
            }
            case 4: // Shopping list selected
            {
                if (intent != null)
                {
                    if (intent.getBooleanExtra("loadShoppingList", false))
                    {
                        // The chosen saved list loads in a task. Meanwhile page 0's hint is reset
                        // and the shopping page is shown with the drawer closed.
                        ShoppingListFiles.ShoppingListLoadTask loadTask = new ShoppingListFiles.ShoppingListLoadTask(this, intent, true);
                        loadTask.execute();

                        showNoSelectedRecipes();

                        closeDrawer();
                        selectTab(1);
                    }
                }
                break;
            }
            case 5: // Ingredient
            {
                break;
            }
        }

        // Any screen closed by a new-recipes broadcast hands its intent back here.
        if (intent != null)
        {
            refreshNewRecipes(intent);
        }

        // The base class is called last, after this activity has handled every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Acts only on intents flagged as new recipes. It reloads the list newest first, shows page 0
     * with its hints reset and redraws the shopping list. onNewIntent, onActivityResult and
     * finishWithResult all route through here.
     */
    private void refreshNewRecipes(Intent intent)
    {
        if (intent.getBooleanExtra("com.torsavo.miasmat.action.NewRecipes", false))
        {
            loadRecipes(FilteredRecipeList.SortOrder.POST_DATE_DESC);

            closeDrawer();

            selectTab(0);
            showNoSelectedRecipes();

            showNoFavorites();
            refreshShoppingList();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recreates controllers that are still null, which covers the path where onCreate returned
        // early to start the loading screen.
        if (shoppingList == null)
        {
            shoppingList = new ShoppingListActivityController(this);
        }
        if (filteredRecipeList == null)
        {
            filteredRecipeList = new DefaultRecipeList(this);
        }

        // The flag is reset before the thread starts, so the save is read once per fresh start.
        // The JSON file is read off the UI thread, and the load task receives any pending
        // recipe-count change together with it.
        if (restoreAutoSave)
        {
           restoreAutoSave = false;

           final MiasMatActivity activity = this;

           Thread loadAutomaticSave = new Thread()
           {
              public void run()
              {
                 JSONObject json = ShoppingListFiles.loadAutomaticSave(activity);

                 if (json != null)
                 {
                    final RecipeUpdatePreferences.RecipeUpdate recipeUpdate = RecipeUpdatePreferences.loadRecipeUpdate(activity);

                    ShoppingListFiles.ShoppingListLoadTask loadTask = new ShoppingListFiles.ShoppingListLoadTask(activity, json, false, recipeUpdate);
                    loadTask.execute();
                 }
              }
           };

           loadAutomaticSave.setName("LoadAutomaticSaveThread");
           loadAutomaticSave.start();

        }

        // Delivers filter results that arrived while page 0 did not exist, then drops the
        // reference.
        if (hasPendingRecipes)
        {
            hasPendingRecipes = false;

            FilteredRecipesFragment frf = (FilteredRecipesFragment) getPageFragment(0);
            frf.setRecipes(pendingRecipes);

            pendingRecipes = null;
        }

        // Registered here and unregistered in onPause, so preference changes are handled only
        // while this screen is in front.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        AnalyticsEvents.sendScreenView(this);
        // AppNavigation records this screen as Running here, Paused in onPause and Destroyed in
        // onDestroy.
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.MiasMat, AppNavigation.AppState.Running);

        syncNavigationSelection();

        // Listens only for local broadcasts with the new-recipes action, and only while resumed.
        newRecipesReceiver = new NewRecipesReceiver();
        newRecipesReceiver.setListener(this);

        IntentFilter filter = new IntentFilter("com.torsavo.miasmat.action.NewRecipes");
        LocalBroadcastManager.getInstance(this).registerReceiver(newRecipesReceiver, filter);

        // Recipes recorded as deleted are removed from the recipe list and the shopping list. A
        // null array means there is nothing to remove.
        int[] deleted_ids = DeletedRecipesPreferences.loadDeletedRecipeIds(this);

        if (deleted_ids != null)
        {
           removeRecipes(deleted_ids);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.MiasMat, AppNavigation.AppState.Paused);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(newRecipesReceiver);
    }

    /**
     * The shopping list is saved in a task after super.onDestroy, and DatabaseManager is then
     * reset.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        new ShoppingListFiles.ShoppingListSaveTask(shoppingList, this.getContext()).execute();

        DatabaseManager.reset();

        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.MiasMat, AppNavigation.AppState.Destroyed);
    }

    public void closeDrawer()
    {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.mm_drawer_layout);

        if (drawerLayout != null)
        {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Checks only the drawer at the START edge. A missing drawer layout counts as closed.
     */
    public boolean isDrawerOpen()
    {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.mm_drawer_layout);
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Returns null while mainFragment is missing. Callers cast page 0 to FilteredRecipesFragment
     * and page 1 to ShoppingListFragment.
     */
    public Fragment getPageFragment(int page)
    {
       return mainFragment == null ? null : mainFragment.getPageFragment(page);
    }

    /**
     * Sets the flag only when the preference is on and page 1 is showing. clearKeepScreenOn clears
     * it only while the preference is on, so when the preference is turned off the preferences
     * result branch clears the flag itself.
     */
    private void addKeepScreenOn()
    {
        if (AppPreferences.isShoppingListKeepScreenOn(this) && mainFragment.getCurrentItem() == 1)
        {
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void clearKeepScreenOn()
    {
        if (AppPreferences.isShoppingListKeepScreenOn(this) && mainFragment.getCurrentItem() != 1)
        {
           getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Each rebuild through invalidateOptionsMenu picks the current page's items and appends the
     * common menu. The page helpers also set or clear the keep-screen-on flag, so switching pages
     * updates it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        switch (mainFragment.getCurrentItem())
        {
            case 0:
            {
                inflateFilteredRecipesMenu(menu);
                break;
            }
            case 1:
            {
                inflateShoppingListMenu(menu);

                break;
            }
        }

        // Common menu options
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mm_main_toolbar_menu, menu);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return true;
    }

    private void inflateFilteredRecipesMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mm_filtered_recipes_menu, menu);

        // Adjust the icons
        MenuItem searchItem = menu.findItem(R.id.mm_toolbar_filtered_recipes_search);

        if (searchItem != null)
        {
            Drawable icon = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_search, R.color.mm_color_white);
            searchItem.setIcon(icon);
        }

        MenuItem sortingItem = menu.findItem(R.id.mm_toolbar_filtered_recipes_sorting);

        if (sortingItem != null)
        {
            Drawable icon = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_sort_general, R.color.mm_color_white);
            sortingItem.setIcon(icon);

            // The submenu item is chosen by the enum ordinal, so the submenu must list the sort
            // entries in the same order as the SortOrder constants. Ordinal 2, for example,
            // highlights the third item.
            int order = filteredRecipeList.getSortOrder().ordinal();
            MenuItem orderItem = sortingItem.getSubMenu().getItem(order);
            orderItem.setTitle(TextFormatter.accentColored(this, orderItem.getTitle()));
        }

        clearKeepScreenOn();
    }

    private void inflateShoppingListMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mm_shopping_list_menu, menu);

        // Adjust the icons
        MenuItem shareItem = menu.findItem(R.id.mm_toolbar_shopping_list_share);

        if (shareItem != null)
        {
            Drawable icon = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_share, R.color.mm_color_white);
            shareItem.setIcon(icon);
        }

        MenuItem saveItem = menu.findItem(R.id.mm_toolbar_shopping_list_save);

        if (saveItem != null)
        {
            Drawable icon = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_save, R.color.mm_color_white);
            saveItem.setIcon(icon);
        }

        MenuItem emptyListItem = menu.findItem(R.id.mm_toolbar_shopping_list_empty);

        if (emptyListItem != null)
        {
            Drawable icon = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_delete, R.color.mm_color_white);
            emptyListItem.setIcon(icon);
        }

        MenuItem sortingItem = menu.findItem(R.id.mm_toolbar_shopping_list_sorting);

        if (sortingItem != null)
        {
            Drawable icon = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_sort_general, R.color.mm_color_white);
            sortingItem.setIcon(icon);

            // Same ordinal rule for ListMode: the shopping-list sort submenu must follow the
            // enum's order.
            int order = shoppingList.getMode().ordinal();
            MenuItem orderItem = sortingItem.getSubMenu().getItem(order);
            orderItem.setTitle(TextFormatter.accentColored(this, orderItem.getTitle()));
        }

        addKeepScreenOn();
    }

    public void openPreferences()
    {
        Intent intent = new Intent(this, MiasMatPreferencesActivity.class);
        startActivityForResult(intent, 1);
    }

    public void openFilter()
    {
        Intent intent = new Intent(this, FilterRecipesActivity.class);
        // The filter screen gets every category, tag, allergen and difficulty name to build its
        // choices, and its answer returns under request code 2.
        intent.putExtra("FILTER_RECIPES_ACTIVITY_ALL_CATEGORIESIES", DatabaseManager.getRecipeFilter().getCategoryNames());
        intent.putExtra("FILTER_RECIPES_ACTIVITY_ALL_TAGS", DatabaseManager.getRecipeFilter().getTagNames());
        intent.putExtra("FILTER_RECIPES_ACTIVITY_ALL_ALLERGENS", DatabaseManager.getRecipeFilter().getAllergenNames());
        intent.putExtra("FILTER_RECIPES_ACTIVITY_ALL_DIFFICULTIES", RecipeDifficultyTable.getDifficulties(this));

        startActivityForResult(intent, 2);
    }

    public void openAbout()
    {
        Intent intent = new Intent(this, AboutAppActivity.class);
        startActivityForResult(intent, 0);
    }

    public void openSavedShoppingLists()
    {
        Intent intent = new Intent(this, ShoppingListsActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Looks the recipe up by id off the UI thread. A null or empty result shows a "recipe does not
     * exist" dialog instead of opening the screen.
     */
    public void showRecipe(final int recipeId)
    {
        final MiasMatActivity activity = this;

        Thread showRecipeThread = new Thread()
        {
            public void run()
            {
                ArrayList<Recipe> recipes = RecipeTable.queryByIds(activity, new int[] {recipeId});

                if (recipes != null && recipes.size() != 0)
                {
                    final Recipe recipe = recipes.get(0);

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openRecipe(recipe);
                        }
                    });
                }
                else
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ShoppingDialogs.showRecipeDoesNotExistDialog(activity);
                        }
                    });
                }
            }
        };

        showRecipeThread.setName("ShowRecipeActivityThread");
        showRecipeThread.start();
    }

    /**
     * Passes the recipe and its current count in the shopping list. The count coming back under
     * request code 3 is compared against the list again at that point.
     */
    private synchronized void openRecipe(Recipe recipe)
    {
        Intent intent = new Intent(this, RecipeActivity.class);
        intent.putExtra("RECIPE", recipe);
        intent.putExtra("RECIPE_COUNT", shoppingList.getRecipeAmount(recipe));
        startActivityForResult(intent, 3);
    }

    public void openIngredient(Ingredient ingredient)
    {
        Intent i = new Intent(this, IngredientActivity.class);
        i.putExtra("INGREDIENT", ingredient);
        startActivityForResult(i, 5);
    }

    public void selectTab(int page)
    {
        if (mainFragment != null)
        {
           mainFragment.selectTab(page);
        }
    }

    /**
     * Keeps the drawer's check mark on the page the pager currently shows.
     */
    public void syncNavigationSelection()
    {
        if (mainFragment != null)
        {
           setNavigationChecked(mainFragment.getCurrentItem());
        }
    }

    /**
     * Only pages 0 and 1 have drawer items, so any other page leaves the check marks as they are.
     * Both items are cleared first, so exactly one ends up checked.
     */
    public void setNavigationChecked(int page)
    {
        MenuItem item = null;

        switch (page)
        {
            case 0:
            {
                item = getRecipesMenuItem();
                break;
            }
            case 1:
            {
                item = getShoppingMenuItem();
                break;
            }
        }

        if (item != null)
        {
            clearNavigationChecked();

            item.setChecked(true);
        }
    }

    private void clearNavigationChecked()
    {
        MenuItem item = getRecipesMenuItem();
        if (item != null)
        {
            item.setChecked(false);
        }

        item = getShoppingMenuItem();
        if (item != null)
        {
            item.setChecked(false);
        }
    }

    /**
     * Both drawer items sit in the submenu of the navigation_menu_navigation item. The helpers
     * return null when the navigation view is absent.
     */
    private MenuItem getRecipesMenuItem()
    {
        MenuItem item = getNavigationMenuItem();
        return item == null ? null : item.getSubMenu().findItem(R.id.mm_navigationview_navigation_recipes);
    }

    private MenuItem getShoppingMenuItem()
    {
        MenuItem item = getNavigationMenuItem();
        return item == null ? null : item.getSubMenu().findItem(R.id.mm_navigationview_navigation_shopping_list);
    }

    private MenuItem getNavigationMenuItem()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.mm_navigationview);
        return navigationView == null ? null :
                navigationView.getMenu().findItem(R.id.navigation_menu_navigation);
    }

    /**
     * Looks the fragment up by tag instead of reading the field, so it sees the instance the
     * fragment manager actually holds.
     */
    public boolean isOnRootPage()
    {
        MainFragment f = (MainFragment) getSupportFragmentManager().findFragmentByTag("main_fragment");
        return f != null && f.isRootPage();
    }

    public RecipeSource getRecipeSource()
    {
        return filteredRecipeList;
    }

    public ShoppingListManager getShoppingListManager()
    {
        return shoppingList;
    }

    /**
     * Gets the quantity of the recipe selected to shopping list.
     */
    public synchronized int getRecipeQuantity(int recipeId)
    {
        return shoppingList.getRecipeQuantity(recipeId);
    }

    public synchronized float getIngredientAmount(Ingredient i)
    {
        return shoppingList.getIngredientAmount(i);
    }

    /**
     * Passes scale to AddRecipeTask in the same position where the recipe-result branch passes a
     * count difference.
     */
    public synchronized void setRecipeAmount(Recipe recipe, int scale)
    {
        updateRecipeAmount(recipe, scale);
    }

    public synchronized void updateRecipeAmount(Recipe recipe, int scale)
    {
        ShoppingListManager.AddRecipeTask task = new ShoppingListManager.AddRecipeTask(shoppingList, this, recipe, scale, false);
        task.execute();
    }

    /*
     * Updates shopping list total quantities etc.
    */
    public synchronized void refreshShoppingList()
    {
        // Does nothing until the pager has created page 1. onShoppingListViewCreated calls it
        // again once that view exists.
        ShoppingListFragment shoppingFragment = (ShoppingListFragment) getPageFragment(1);
        if (shoppingFragment != null)
        {
            shoppingFragment.refresh();
        }
    }

    /**
     * The shopping page's list view now exists: show the current list in it.
     */
    public void onShoppingListViewCreated()
    {
        refreshShoppingList();
    }
    
    /**
     * Uses the filter stored in DatabaseManager. A null sortOrder keeps the list's current order,
     * and the heading is set to the all-recipes label before the results are applied.
     */
    public synchronized void loadRecipes(final FilteredRecipeList.SortOrder sortOrder)
    {
        DatabaseManager.search(this, DatabaseManager.getRecipeFilter().getFilter(), new RecipesCallback() {
            @Override
            public void onRecipesFiltered(final ArrayList<Recipe> recipes) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAllRecipesFilter();

                        applyRecipes(recipes);

                        if (sortOrder != null)
                        {
                            filteredRecipeList.setSortOrder(sortOrder);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the recipes in the shopping list.
     */
    public synchronized void filterSelectedRecipes()
    {
        final MiasMatActivity activity = this;

        Thread filterSelectedRecipes = new Thread()
        {
            public void run()
            {
                // The shopping list's recipe ids are read and queried on the background thread.
                // Only the heading and list update go back to the UI thread.
                int[] ids = shoppingList.getRecipeIds();
                final ArrayList<Recipe> shoppingListRecipes = RecipeTable.queryByIds(activity, ids);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShoppingListFilter();

                        applyRecipes(shoppingListRecipes);
                    }
                });
            }
        };

        filterSelectedRecipes.setName("FilterSelectedRecipesThread");
        filterSelectedRecipes.start();
    }

    public synchronized void filterFavorites()
    {
        final MiasMatActivity activity = this;

        Thread filterFavoritesThread = new Thread()
        {
            public void run()
            {
                // Favorites come straight from the recipe table, not from the current filter.
                final ArrayList<Recipe> recipes = RecipeTable.queryFavorites(activity);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFavoritesFilter();

                        applyRecipes(recipes);
                    }
                });
            }
        };

        filterFavoritesThread.setName("FilterFavorites");
        filterFavoritesThread.start();
    }

    public void loadRecipesByIds(final int[] recipeIds)
    {
        final MiasMatActivity activity = this;

        Thread searchRecipesThread = new Thread()
        {
            public void run()
            {
                // Unlike the other loaders, the heading is set after the recipes are applied.
                final ArrayList<Recipe> recipes = RecipeTable.queryByIds(activity, recipeIds);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyRecipes(recipes);

                        showSearchFilter();
                    }
                });
            }
        };

        searchRecipesThread.setName("FilterExtendedSearchThread");
        searchRecipesThread.start();
    }

    public void filterByText(final String text)
    {
        final MiasMatActivity activity = this;

        Thread searchRecipesThread = new Thread()
        {
            public void run()
            {
                // Unlike the filter-screen path, no preselected list is passed here. The results
                // are then sorted newest first.
                final ArrayList<Recipe> recipes = RecipeSearch.searchRecipes(text, activity, null);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyRecipes(recipes);

                        filteredRecipeList.setSortOrder(FilteredRecipeList.SortOrder.POST_DATE_DESC);
                    }
                });
            }
        };

        searchRecipesThread.setName("FilterTextSearchThread");
        searchRecipesThread.start();
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public synchronized ShoppingListManager getShoppingList()
    {
        return shoppingList;
    }

    public synchronized FilteredRecipesFragment getFilteredRecipesFragment()
    {
        return (FilteredRecipesFragment) getPageFragment(0);
    }

    public synchronized void showNoFavorites()
    {
        FilteredRecipesFragment frf = getFilteredRecipesFragment();
        if (frf != null)
        {
            frf.showNoFavorites();
        }
    }

    /**
     * Each show*Filter method sets page 0's heading through updateFilter with a title and a second
     * value. Each does nothing when page 0 has not been created.
     */
    public synchronized void showAllRecipesFilter()
    {
        FilteredRecipesFragment frf = getFilteredRecipesFragment();
        if (frf != null)
        {
            frf.updateFilter("Alle", "hide");
        }
    }

    public synchronized void showShoppingListFilter()
    {
        FilteredRecipesFragment frf = getFilteredRecipesFragment();
        if (frf != null)
        {
            frf.updateFilter("Oppskrifter i handlelisten", "Alle");
        }
    }

    public synchronized void showFavoritesFilter()
    {
        FilteredRecipesFragment frf = getFilteredRecipesFragment();
        if (frf != null)
        {
            frf.updateFilter("Favoritter", "hide");
        }
    }

    public synchronized void showSearchFilter()
    {
        FilteredRecipesFragment frf = getFilteredRecipesFragment();
        if (frf != null)
        {
            frf.updateFilter("Ditt s\u00f8k", "hide");
        }
    }


    public synchronized void noOp()
    {
    }

    /**
     * Applies a loaded shopping list and its recipes.
     */
    public synchronized void applyLoadedShoppingList(final ShoppingListManager shoppingList,
                                                     final String[] nonExistingRecipes,
                                                     final boolean filterShoppingListRecipes,
                                                     final int totalRecipes)
    {
        // A null list is ignored. The swap and all view updates run on the UI thread, and the new
        // list must be a ShoppingListActivityController because of the cast. With totalRecipes 3
        // and filtering asked for, only the list's recipes are shown. With totalRecipes 0 the full
        // filtered list is reloaded.
        if (shoppingList != null)
        {
            final MiasMatActivity miasmatActivity = this;

            // Apply and update all views on the UI thread!
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    miasmatActivity.shoppingList = (ShoppingListActivityController) shoppingList;

                    if (totalRecipes > 0 && filterShoppingListRecipes)
                    {
                        filterSelectedRecipes();
                    }
                    else
                    {
                        loadRecipes(null);
                    }

                    // Ensure that recipes will be refreshed in the next tab!
                    miasmatActivity.filteredRecipeList.refresh(true);
                    // Both lists are refreshed and the menu rebuilt, so counts, badges and the
                    // highlighted sort item follow the new list.
                    miasmatActivity.shoppingList.refresh();
                    miasmatActivity.invalidateOptionsMenu();

                    // The dialog names recipes the saved list refers to that no longer exist.
                    if (nonExistingRecipes != null && nonExistingRecipes.length > 0)
                    {
                        ShoppingDialogs.showNonExistingRecipesDialog(miasmatActivity, nonExistingRecipes);
                    }
                }
            });
        }
    }

    /**
     * Every recipe query result reaches the shared list through here, and the callers in this
     * class call it on the UI thread.
     */
    public synchronized void applyRecipes(ArrayList<Recipe> recipes)
    {
        filteredRecipeList.setRecipes(recipes);
    }

    /**
     * A null or empty array changes nothing. The recipe list is reloaded from the database rather
     * than edited, and the ids are removed from the shopping list.
     */
    public synchronized void removeRecipes(int[] recipeIds)
    {
        if (recipeIds != null && recipeIds.length != 0)
        {
            if (filteredRecipeList != null)
            {
                loadRecipes(null);
            }

            if (shoppingList != null)
            {
                shoppingList.removeRecipesById(this, recipeIds);
            }
        }
    }

    @Override
    public synchronized void onItemUnchecked()
    {
        shoppingList.onItemUnchecked();
    }

    @Override
    public synchronized void onItemChecked()
    {
        shoppingList.onItemChecked(this);
    }

    public synchronized void noOpSecond()
    {
    }

    /**
     * Forwards the shopping-list item count to the pager fragment. onEmptyListConfirmed sets it to
     * 0.
     */
    public void updateShoppingCount(int shoppingCount)
    {
        if (mainFragment != null)
        {
            mainFragment.setShoppingCount(shoppingCount);
        }
    }

    @Override
    public synchronized void scrollShoppingListToEnd()
    {
        if (mainFragment != null)
        {
            Fragment fragment = mainFragment.getPageFragment(1);

            if (fragment != null)
            {
                ShoppingListFragment slFragment = (ShoppingListFragment) fragment;
                slFragment.scrollToEnd();
            }
        }
    }

    public synchronized void showSaveDialog()
    {
        ShoppingDialogs.showSaveShoppingListDialog(this, null);
    }

    public synchronized void saveShoppingList(String name)
    {
        shoppingList.saveList(name, this);
    }

    /**
     * Runs ShoppingListManager.LoadTask on the current list, then redraws page 0's adapter so
     * per-recipe counts update, and sets the count to 0.
     */
    @Override
    public synchronized void onEmptyListConfirmed()
    {
        ShoppingListManager.LoadTask loadTask = new ShoppingListManager.LoadTask(shoppingList, this);
        loadTask.execute();

        FilteredRecipesFragment frf = (FilteredRecipesFragment) getPageFragment(0);
        frf.refreshAdapter();

        updateShoppingCount(0);
    }

    /**
     * Only two preference keys matter here. Fractions need just a redraw, while the decimal
     * separator needs the formatter rebuilt first. Any other key is ignored.
     */
    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
       if (key.compareTo(getString(R.string.mm_preferences_numbers_as_fractions_key)) == 0)
       {
          // Refresh shopping list to show fractions.
          refreshShoppingList();
       }
       else
       if (key.compareTo(getString(R.string.mm_preferences_comma_as_decimal_separator_key)) == 0)
       {
          TextFormatter.initDecimalFormat(this);

          refreshShoppingList();
       }
    }


    public void showRecipesTab()
    {
        selectTab(0);
    }

    public void showShoppingTab()
    {
        selectTab(1);
    }

    /**
     * Each share helper records its click in analytics before starting the intent built by
     * ShareIntents.
     */
    private void shareFacebook()
    {
        Intent intent = ShareIntents.createFacebookIntent(this);
       
        AnalyticsEvents.sendFacebookClick(this);

        startActivity(intent);
    }

    private void shareInstagram()
    {
        Intent intent = ShareIntents.createInstagramIntent(this);
       
        AnalyticsEvents.sendInstagramClick(this);

        startActivity(intent);
    }

    private void shareBloglovin()
    {
        Intent intent = ShareIntents.createBloglovinIntent(this);
       
        AnalyticsEvents.sendBloglovinClick(this);

        startActivity(intent);
    }

    private void shareSnapchat()
    {
        Intent intent = ShareIntents.createSnapchatIntent(this);

        // A null intent means no app can open this service, so a not-installed dialog names it.
        // Otherwise a chooser opens the intent.
        if (intent == null)
        {
           ShoppingDialogs.showAppNotInstalledDialog(this, getString(R.string.mm_about_app_snapchat_name));
        }
        else
        {
            AnalyticsEvents.sendSnapchatClick(this);

            Intent i = Intent.createChooser(intent, "Open Snapchat");
            startActivity(i);
        }
    }

    /**
     * Tries the app URI first. If starting it throws, for instance because no activity handles it,
     * the web URI is opened instead. The click is recorded before either attempt.
     */
    private void sharePinterest()
    {
        AnalyticsEvents.sendPinterestClick(this);

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mm_pinterest_app_uri))));
        }
        catch (Exception ex)
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mm_pinterest_web_uri)));
            startActivity(webIntent);
        }
    }

    /**
     * Returns true for every handled item and false for unknown ids. The selected-recipes and
     * favorites entries start a background load, switch to page 0, close the drawer and reset the
     * favorites hint.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.mm_navigationview_navigation_recipes:
            {
                showRecipesTab();
                closeDrawer();

                break;
            }
            case R.id.mm_navigationview_navigation_shopping_list:
            {
                showShoppingTab();
                closeDrawer();

                break;
            }
            case R.id.mm_navigationview_navigation_selected_recipes:
            {
                filterSelectedRecipes();
                showRecipesTab();
                closeDrawer();

                showNoFavorites();

                break;
            }
            case R.id.mm_navigationview_navigation_favorites:
            {
                filterFavorites();
                showRecipesTab();
                closeDrawer();

                showNoFavorites();

                break;
            }
            case R.id.mm_navigationview_my_shopping_lists:
            {
                openSavedShoppingLists();

                break;
            }

            case R.id.mm_navigationview_social_media_facebook:
            {
                shareFacebook();

                break;
            }
            case R.id.mm_navigationview_social_media_instagram:
            {
                shareInstagram();

                break;
            }
            case R.id.mm_navigationview_social_media_bloglovin:
            {
                shareBloglovin();

                break;
            }
            case R.id.mm_navigationview_social_media_snapchat:
            {
                shareSnapchat();

                break;
            }
            case R.id.mm_navigationview_social_media_pinterest:
            {
                sharePinterest();

                break;
            }

            case R.id.mm_navigationview_preferences:
            {
                openPreferences();

                break;
            }
            case R.id.mm_navigationview_about_app:
            {
                openAbout();

                break;
            }
            default:
            {
                return false;
            }
        }

        return true;
    }

    /**
     * The recipe sort cases set the order, record it, reset page 0's hint and rebuild the menu so
     * the highlighted sort entry moves. Shopping-list sort cases change the mode in SetModeTask,
     * then also rebuild the menu. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            /*
             * Recipes Actions
            */
            case R.id.mm_toolbar_filtered_recipes_search:
            {
                openFilter();
                break;
            }
            /*
             * Sorting options
            */
            case R.id.mm_toolbar_filtered_recipes_sorting_name_asc:
            {
                filteredRecipeList.setSortOrder(FilteredRecipeList.SortOrder.RECIPE_NAME_ASC);

                AnalyticsEvents.sendFilteredRecipesOrdered(this, FilteredRecipeList.SortOrder.RECIPE_NAME_ASC);

                showNoSelectedRecipes();
                invalidateOptionsMenu();

                break;
            }
            case R.id.mm_toolbar_filtered_recipes_sorting_name_desc:
            {
                filteredRecipeList.setSortOrder(FilteredRecipeList.SortOrder.RECIPE_NAME_DESC);

                AnalyticsEvents.sendFilteredRecipesOrdered(this, FilteredRecipeList.SortOrder.RECIPE_NAME_DESC);

                showNoSelectedRecipes();
                invalidateOptionsMenu();

                break;
            }
            case R.id.mm_toolbar_filtered_recipes_sorting_date_desc:
            {
                filteredRecipeList.setSortOrder(FilteredRecipeList.SortOrder.POST_DATE_DESC);

                AnalyticsEvents.sendFilteredRecipesOrdered(this, FilteredRecipeList.SortOrder.POST_DATE_DESC);

                showNoSelectedRecipes();
                invalidateOptionsMenu();

                break;
            }
            case R.id.mm_toolbar_filtered_recipes_sorting_date_asc:
            {
                filteredRecipeList.setSortOrder(FilteredRecipeList.SortOrder.POST_DATE_ASC);

                AnalyticsEvents.sendFilteredRecipesOrdered(this, FilteredRecipeList.SortOrder.POST_DATE_ASC);

                showNoSelectedRecipes();
                invalidateOptionsMenu();

                break;
            }

            /*
             * Settings Actions
            */
            case R.id.mm_toolbar_action_saved_shopping_lists:
            {
                openSavedShoppingLists();
                break;
            }
            case R.id.mm_toolbar_action_preferences:
            {
                openPreferences();
                break;
            }
            case R.id.mm_toolbar_action_about:
            {
                openAbout();
                break;
            }

            /*
             * Share shopping list actions
            */
            case R.id.mm_toolbar_shopping_list_share_email:
            {
                RecipeSharer.shareByEmail(this);
                break;
            }
            case R.id.mm_toolbar_shopping_list_share_sms:
            {
                RecipeSharer.shareBySms(this);
                break;
            }
            case R.id.mm_toolbar_shopping_list_share_other:
            {
                RecipeSharer.shareByOther(this);
                break;
            }
            case R.id.mm_toolbar_shopping_list_save:
            {
                showSaveDialog();
                break;
            }
            case R.id.mm_toolbar_shopping_list_empty:
            {
                ShoppingDialogs.showEmptyShoppingListDialog(this);
                break;
            }

            /*
             * Shopping list sorting
            */
            case R.id.mm_toolbar_shopping_list_sorting_by_recipe_asc:
            {
                new ShoppingListManager.SetModeTask(shoppingList, this, ShoppingListManager.ListMode.BY_RECIPE_ASCENDING).execute();
                AnalyticsEvents.sendShoppingListOrdered(this, ShoppingListManager.ListMode.BY_RECIPE_ASCENDING);
                invalidateOptionsMenu();

                break;
            }
            case R.id.mm_toolbar_shopping_list_sorting_by_recipe_desc:
            {
                new ShoppingListManager.SetModeTask(shoppingList, this, ShoppingListManager.ListMode.BY_RECIPE_DESCENDING).execute();
                AnalyticsEvents.sendShoppingListOrdered(this, ShoppingListManager.ListMode.BY_RECIPE_DESCENDING);
                invalidateOptionsMenu();

                break;
            }
            case R.id.mm_toolbar_shopping_list_sorting_by_shop_group:
            {
                new ShoppingListManager.SetModeTask(shoppingList, this, ShoppingListManager.ListMode.BY_SHOP_GROUP).execute();
                AnalyticsEvents.sendShoppingListOrdered(this, ShoppingListManager.ListMode.BY_SHOP_GROUP);
                invalidateOptionsMenu();

                break;
            }
            case R.id.mm_toolbar_shopping_list_sorting_by_shop_group_summing:
            {
                new ShoppingListManager.SetModeTask(shoppingList, this, ShoppingListManager.ListMode.BY_SHOP_GROUP_SUMMING).execute();
                AnalyticsEvents.sendShoppingListOrdered(this, ShoppingListManager.ListMode.BY_SHOP_GROUP_SUMMING);
                invalidateOptionsMenu();

                break;
            }

            // Checking or unchecking every item changes only the controller, so the shopping page
            // is redrawn afterwards.
            case R.id.mm_toolbar_shopping_list_mark_all:
            {
                shoppingList.checkAll();
                refreshShoppingList();

                break;
            }
            case R.id.mm_toolbar_shopping_list_mark_none:
            {
                shoppingList.uncheckAll();
                refreshShoppingList();

                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showNoSelectedRecipes()
    {
        FilteredRecipesFragment frf = (FilteredRecipesFragment) getPageFragment(0);
        if (frf != null)
        {
            frf.showNoSelectedRecipes();
        }
    }

    /**
     * An open drawer is closed first. On the pager's root page the task is moved to the back
     * instead of finishing the activity, which keeps the shopping list in memory. Otherwise
     * default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if (isDrawerOpen())
        {
            closeDrawer();
        }
        else
        if (isOnRootPage())
        {
            moveTaskToBack(true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Inflates the same recipe-opening menu for every view registered for a context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        getMenuInflater().inflate(R.menu.mm_shopping_list_select_recipe_to_open, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        return super.onContextItemSelected(item);
    }

    /**
     * Screen name resource that the analytics screen view sent in onResume uses for this activity.
     */
    @Override
    public int getScreenNameResId()
    {
        return R.string.mm_ga_screen_main;
    }

    /**
     * Returns the analytics tracker held by the application object.
     */
    @Override
    public com.google.android.gms.analytics.Tracker getTracker()
    {
        return ((MiasMatApplication) getApplication()).getTracker();
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    /**
     * Sends the intent through refreshNewRecipes, which does nothing unless the new-recipes flag
     * is set.
     */
    @Override
    public void finishWithResult(Intent intent)
    {
        refreshNewRecipes(intent);
    }
}
