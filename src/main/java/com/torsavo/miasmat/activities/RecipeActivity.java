/*
 * Shows one recipe: a header image sized to the screen width, the name and portion help text,
 * tabbed pages from RecipePagerAdapter, and plus and minus buttons that change the portion count.
 * The recipe and starting count arrive as intent extras; each count change refreshes the labels,
 * pushes the new count to the pager adapter and stores the difference from the starting count
 * through RecipeUpdatePreferences. The toolbar menu shares the recipe, toggles its favorite state
 * and asks for the shopping list. Each way out returns the count, the recipe and a shopping-list
 * flag to the caller as a RESULT_OK intent.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.database.RecipeTable.FavoriteListener;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.glide.PlaceholderResolver;
import com.torsavo.miasmat.glide.RecipeImageUrlLoader;
import com.torsavo.miasmat.gui.fragments.recipe.RecipePagerAdapter;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.preferences.RecipeUpdatePreferences;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;
import com.torsavo.miasmat.util.ColoredDrawables;
import com.torsavo.miasmat.util.RecipeSharer;

public class RecipeActivity extends AppCompatActivity implements TrackedScreen, FavoriteListener, NewRecipesListener {
    /**
     * Owns the recipe pages; portion changes reach the pages only through its updatePortions.
     */
    private RecipePagerAdapter pagerAdapter;
    private Recipe recipe;
    private TextView portionCountText, portionUnitText;
    /**
     * portionCount is the count currently shown; initialPortionCount is the count the screen
     * opened with, and their difference is what gets saved as the recipe update.
     */
    private int portionCount, initialPortionCount;
    private NewRecipesReceiver newRecipesReceiver;
    /**
     * Kept from onCreateOptionsMenu so onFavoriteChanged can recolour the icon later; it stays
     * null until the menu has been created.
     */
    private MenuItem favoriteMenuItem;
    /**
     * Set only by the shopping list menu item and returned as the sholis extra.
     */
    private boolean shoppingListRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_recipe_activity);

        // A saved state means the screen is being recreated, possibly in a new process, so the
        // static setup normally done by LoadingAppActivity is repeated before any recipe data is
        // used.
        if(savedInstanceState != null) {
            LoadingAppActivity.setupAfterAppRestart(this);
        }

        recipe = getIntent().getParcelableExtra("RECIPE");
        // Defaults to zero when the caller sends no count.
        portionCount = getIntent().getIntExtra("RECIPE_COUNT", 0);
        initialPortionCount = portionCount;

        // Setup image
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.mm_recipe_image_aspect_ratio, typedValue, true);
        float aspectRatio = typedValue.getFloat();
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.mm_recipe_activity_appbarlayout);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        float width = getResources().getDisplayMetrics().widthPixels;
        // The app bar height follows the image aspect ratio from resources: a 1080 pixel wide
        // screen with a ratio of 1.5 gets a 720 pixel high bar.
        layoutParams.height = (int) (width / aspectRatio);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mm_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(" ");

        ImageView image = (ImageView) findViewById(R.id.mm_recipe_activity_image);
        // The recipe version is the cache signature, so a cached image is reused until the version
        // changes; the same width-based placeholder shows while loading and on error.
        Glide.with(this).using(new RecipeImageUrlLoader(this)).load(recipe)
                    .signature(new StringSignature(Integer.toString(recipe.getVersion()))).placeholder(PlaceholderResolver.getPlaceholderResId((int) width))
                    .error(PlaceholderResolver.getPlaceholderResId((int) width)).centerCrop().into(image);

        TextView name = (TextView) findViewById(R.id.mm_recipe_activity_name);
        name.setText(recipe.getName());

        TextView helpText = (TextView) findViewById(R.id.mm_recipe_activity_portions_help_text);
        String portionsHelpText = recipe.getPortionsHelpText();
        // The help text can be null or the literal text "null", and both hide it.
        if(portionsHelpText == null || portionsHelpText.equals("null")) {
            helpText.setVisibility(View.GONE);
        } else {
            helpText.setVisibility(View.VISIBLE);
            helpText.setText(portionsHelpText);
        }

        // Setup tabs
        ViewPager viewPager = (ViewPager) findViewById(R.id.mm_recipe_activity_viewpager);
        pagerAdapter = new RecipePagerAdapter(getSupportFragmentManager(), this, recipe);
        viewPager.setAdapter(pagerAdapter);
        // A limit of page count minus one keeps every page in memory at once instead of rebuilding
        // pages as the user swipes.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount() - 1);
        viewPager.setCurrentItem(0);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.mm_recipe_activity_tablayout);
        tabLayout.setupWithViewPager(viewPager);

        // Setup portion views
        portionCountText = (TextView) findViewById(R.id.mm_recipe_item_count);
        portionUnitText = (TextView) findViewById(R.id.mm_recipe_item_unit);
        portionCountText.setText(Integer.toString(portionCount));
        // The singular label is used only for exactly one portion; zero and larger counts get the
        // plural label.
        int descId = portionCount == 1 ? R.string.mm_recipes_one_portion : R.string.mm_recipes_multiple_portion;
        portionUnitText.setText(getString(descId));

        FloatingActionButton plusButton = (FloatingActionButton) findViewById(R.id.mm_recipe_item_plus_button);
        FloatingActionButton minusButton = (FloatingActionButton) findViewById(R.id.mm_recipe_item_minus_button);

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portionCount++;
                updatePortionViews();
                // Stores the change relative to the opening count, not the count itself: opening
                // at 4 and pressing plus three times saves 3.
                RecipeUpdatePreferences.saveRecipeUpdate(portionCountText.getContext(), recipe.getId(), portionCount - initialPortionCount);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portionCount--;
                // Clamped at zero, so pressing minus at zero still redraws and saves but the count
                // stays 0.
                if(portionCount < 0)
                    portionCount = 0;
                updatePortionViews();
                RecipeUpdatePreferences.saveRecipeUpdate(portionCountText.getContext(), recipe.getId(), portionCount - initialPortionCount);
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mm_recipe_item_selection_container);
        // Moves the portion selector to the left or right edge to match the handedness preference;
        // the cast assumes the container's parent is a LinearLayout.
        if(AppPreferences.isLeftHandedLayout(this)) {
            ((LinearLayout.LayoutParams) layout.getLayoutParams()).gravity = Gravity.LEFT;
        } else {
            ((LinearLayout.LayoutParams) layout.getLayoutParams()).gravity = Gravity.RIGHT;
        }
    }

    /**
     * Keeps the count label, unit label and pages in step; called on every button press and on
     * each resume.
     */
    private void updatePortionViews() {
        int descId = portionCount == 1 ? R.string.mm_recipes_one_portion : R.string.mm_recipes_multiple_portion;
        String s = getString(descId);
        portionCountText.setText(Integer.toString(portionCount));
        portionUnitText.setText(s);
        pagerAdapter.updatePortions(portionCount);
    }

    /**
     * Pushes the current count to the pages without touching the labels.
     */
    public void refreshPortions() {
        pagerAdapter.updatePortions(portionCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a keep-screen-on preference changed elsewhere applies on
        // returning here.
        updateKeepScreenOn();

        AnalyticsEvents.sendScreenView(this);
        AnalyticsEvents.sendRecipeView(this, recipe.getName());

        // The receiver lives only between onResume and onPause; a new one is made each time and
        // the field lets onPause unregister it.
        newRecipesReceiver = new NewRecipesReceiver();
        newRecipesReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter("com.torsavo.miasmat.action.NewRecipes");
        LocalBroadcastManager.getInstance(this).registerReceiver(newRecipesReceiver, intentFilter);

        // onRestoreInstanceState runs after onCreate and may replace portionCount, so the views
        // are refreshed here to show the restored value.
        updatePortionViews();
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.Recipe, AppNavigation.AppState.Running);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onRestoreInstanceState; onCreate itself still reads the
        // intent extras first.
        outState.putParcelable("ra_sr_recipe", recipe);
        outState.putInt("ra_sr_count", portionCount);
        outState.putInt("ra_sr_initcount", initialPortionCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        recipe = savedInstanceState.getParcelable("ra_sr_recipe");
        portionCount = savedInstanceState.getInt("ra_sr_count");
        initialPortionCount = savedInstanceState.getInt("ra_sr_initcount");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved again on pause, so the latest difference is stored even when the screen is left
        // without pressing back.
        RecipeUpdatePreferences.saveRecipeUpdate(this, recipe.getId(), portionCount - initialPortionCount);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newRecipesReceiver);
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.Recipe, AppNavigation.AppState.Paused);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.Recipe, AppNavigation.AppState.Destroyed);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_recipe_activity_toolbar, menu);

        MenuItem favoriteItem = menu.findItem(R.id.mm_toolbar_recipe_activity_favorite);
        // The icon must be a layer drawable; only the layer with the favorite icon id is tinted,
        // warn colour for a favorite and dark gray otherwise.
        LayerDrawable favoriteLayerDrawable = (LayerDrawable) favoriteItem.getIcon();
        favoriteMenuItem = favoriteItem;
        Drawable favoriteIcon = recipe.isFavorite() ? ColoredDrawables.tintLayer(this, favoriteLayerDrawable, R.id.mm_favorite_icon, R.color.mm_color_warn)
                : ColoredDrawables.tintLayer(this, favoriteLayerDrawable, R.id.mm_favorite_icon, R.color.mm_color_dark_gray);
        favoriteItem.setIcon(favoriteIcon);

        MenuItem shoppingItem = menu.findItem(R.id.mm_toolbar_recipe_activity_shopping_list);
        LayerDrawable shoppingLayerDrawable = (LayerDrawable) shoppingItem.getIcon();
        Drawable shoppingIcon = ColoredDrawables.tintLayer(this, shoppingLayerDrawable, R.id.mm_shopping_list_icon, R.color.mm_color_dark_gray);
        shoppingItem.setIcon(shoppingIcon);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFavoriteChanged(boolean isFavorite) {
        // Recolours from recipe.isFavorite() with the same rule as onCreateOptionsMenu; it needs
        // favoriteMenuItem, which is set only once the menu has been created.
        LayerDrawable favoriteLayerDrawable = (LayerDrawable) favoriteMenuItem.getIcon();
        Drawable favoriteIcon = recipe.isFavorite() ? ColoredDrawables.tintLayer(this, favoriteLayerDrawable, R.id.mm_favorite_icon, R.color.mm_color_warn)
                : ColoredDrawables.tintLayer(this, favoriteLayerDrawable, R.id.mm_favorite_icon, R.color.mm_color_dark_gray);
        favoriteMenuItem.setIcon(favoriteIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.mm_toolbar_recipe_activity_share_email:
                RecipeSharer.shareByEmail(this, recipe);
                break;
            case R.id.mm_toolbar_recipe_activity_share_sms:
                RecipeSharer.shareBySms(this, recipe);
                break;
            case R.id.mm_toolbar_recipe_activity_share_facebook:
                RecipeSharer.shareToFacebook(this, recipe);
                break;
            case R.id.mm_toolbar_recipe_activity_share_twitter:
                RecipeSharer.shareToTwitter(this, recipe);
                break;
            case R.id.mm_toolbar_recipe_activity_share_other:
                RecipeSharer.shareToOther(this, recipe);
                break;
            case R.id.mm_toolbar_recipe_activity_shopping_list:
                // Sets the flag first, then leaves through onBackPressed so the result intent
                // carries sholis as true.
                shoppingListRequested = true;
                onBackPressed();
                break;
            case R.id.mm_toolbar_recipe_activity_favorite:
                // This activity is passed in both places; it implements FavoriteListener and
                // recolours the favorite icon in onFavoriteChanged.
                recipe.toggleFavorite(this, this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // The result must be set before super.onBackPressed finishes the activity; the caller gets
        // the current count, the recipe and the shopping-list flag.
        returnIntent.putExtra("recipeCount", portionCount);
        returnIntent.putExtra("recipe", recipe);
        returnIntent.putExtra("sholis", shoppingListRequested);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
        finish();
    }

    public int getPortionCount() {
        return portionCount;
    }

    @Override
    public int getScreenNameResId() {
        return R.string.mm_ga_screen_recipe;
    }

    @Override
    public com.google.android.gms.analytics.Tracker getTracker() {
        return ((MiasMatApplication) getApplication()).getTracker();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void finishWithResult(Intent intent) {
        // Adds the same extras as onBackPressed, but the shopping-list flag is always false here,
        // and the supplied intent may already carry extras of its own.
        intent.putExtra("recipeCount", portionCount);
        intent.putExtra("recipe", recipe);
        intent.putExtra("sholis", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateKeepScreenOn() {
        // Adds or clears the flag, so the window matches the preference either way.
        if(AppPreferences.isRecipeKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
