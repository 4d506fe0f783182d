/*
 * Lets the user build a recipe search filter and returns it to the calling activity as a Bundle
 * under "fra_bundle" in the result intent. The filter has free text, a time range on a two-thumb
 * slider, a difficulty, vegetarian and vegan flags, and category and allergen selections on two
 * tab pages. The option lists come from intent extras on first start and from the saved instance
 * state after recreation. The current values are stored through FilterRecipesPreferences in
 * onPause and read back at the end of onCreate. Every exit sets RESULT_OK with the current filter:
 * OK, back, up, Cancel and a new-recipes broadcast. The "performSearch" flag is true only for OK.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.gui.fragments.filterrecipes.FilterRecipesAllergensFragment;
import com.torsavo.miasmat.gui.fragments.filterrecipes.FilterRecipesCategoriesFragment;
import com.torsavo.miasmat.gui.fragments.filterrecipes.FilterRecipesPagerAdapter;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.preferences.FilterRecipesPreferences;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;
import com.torsavo.miasmat.util.ColoredDrawables;

import io.apptik.widget.MultiSlider;

import org.json.JSONObject;

/**
 * This activity lets the user set the filter for the recipe search.
 * 
 * <pre>
 * Filter bundle content for result:
 * Key                   Type         Usage
 * "searchString"        String       The search string.
 * "timeLower"           int          Lower time limit.
 * "timeUpper"           int          Upper time limit.
 * "difficulty"          String       Recipe difficulty, "Alle" for all.
 * "vegetarian"          boolean      Filter for only vegetarian recipes.
 * "vegan"               boolean      Filter for only vegan recipes.
 * "categories"          String[]     Selected categories.
 * "tags"                String[]     Selected tags (always null).
 * "allergens"           String[]     Selected allergens.
 * 
 * </pre>
 * 
 */
public class FilterRecipesActivity extends AppCompatActivity implements TrackedScreen,
    NewRecipesListener
{
  private EditText searchText;
  private MultiSlider timeSeeker;
  private Spinner difficultySpinner;
  private CheckBox vegetarianCheckBox;
  private CheckBox veganCheckBox;

  /**
   * Linked to the view pager in onCreate, so each tab switches between the categories and
   * allergens pages.
   */
  private TabLayout tabLayout;

  /**
   * Holds the filter pages; index 0 is the categories fragment and index 1 the allergens fragment,
   * which the getters and resetFilters look up by index.
   */
  private FilterRecipesPagerAdapter pagerAdapter;

  /**
   * These four option arrays are filled in onCreate, from the intent or from the saved bundle, and
   * written back in onSaveInstanceState under the keys "filrecact00" to "filrecact03".
   */
  String[] categories;
  String[] tags;
  String[] allergens;
  String[] difficulties;

  /**
   * Created in each onResume and unregistered in onPause.
   */
  private NewRecipesReceiver recipesReceiver;

  // ***************************************************
  // Public methods
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    /*
     * This activity needs a set of infos to display the search filter that you can pass
     * through an intent: String[] categories = "FILTER_RECIPES_ACTIVITY_ALL_CATEGORIESIES"
     * String[] tags = "FILTER_RECIPES_ACTIVITY_ALL_TAGS" String[] allergens =
     * "FILTER_RECIPES_ACTIVITY_ALL_ALLERGENS" String[] difficulties =
     * "FILTER_RECIPES_ACTIVITY_ALL_DIFFICULTIES" If the activity is restored from a
     * saved state, this information has to be restored / saved too
     */
    super.onCreate(savedInstanceState);

    // On first creation the option lists come from the intent extras. After recreation they come
    // from the saved bundle, whose keys must match those written in onSaveInstanceState.
    if (savedInstanceState == null)
    {
      categories = getIntent().getStringArrayExtra(
          "FILTER_RECIPES_ACTIVITY_ALL_CATEGORIESIES");
      tags = getIntent().getStringArrayExtra(
          "FILTER_RECIPES_ACTIVITY_ALL_TAGS");
      allergens = getIntent()
          .getStringArrayExtra("FILTER_RECIPES_ACTIVITY_ALL_ALLERGENS");
      difficulties = getIntent().getStringArrayExtra(
          "FILTER_RECIPES_ACTIVITY_ALL_DIFFICULTIES");
    }
    else
    {
      categories = savedInstanceState.getStringArray("filrecact00");
      tags = savedInstanceState.getStringArray("filrecact01");
      allergens = savedInstanceState.getStringArray("filrecact02");
      difficulties = savedInstanceState.getStringArray("filrecact03");
    }

    setContentView(R.layout.mm_filter_recipes_activity);
    {
      Toolbar toolbar = (Toolbar)findViewById(R.id.mm_main_toolbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();

      if (actionBar != null)
      {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }

    searchText = (EditText)findViewById(R.id.mm_filter_recipes_fragment_search_text);

    // Initialize the time seeker.
    final TextView timeShower = (TextView)findViewById(R.id.mm_filter_recipes_fragment_time_shower);
    timeSeeker = (MultiSlider)findViewById(R.id.mm_filter_recipes_fragment_time_seeker);
    // The label is rebuilt from both thumbs, whichever one moved. Thumb 0 is the lower bound and
    // thumb 1 the upper bound.
    timeSeeker.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener()
    {
      @Override
      public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb,
          int thumbIndex, int value)
      {
        int minValue = multiSlider.getThumb(0).getValue();
        int maxValue = multiSlider.getThumb(1).getValue();
        String text = "";

        Resources res = getResources();

        // With both thumbs at the same position, the resource minimum shows the "all" text. The
        // resource maximum shows the "x plus" text, filled with the max_first integer rather than
        // the thumb value. Any other shared position shows that single value in minutes.
        if (minValue == maxValue)
        {
          // Both are equal.
          if (minValue == res
              .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min))
          {
            // All times -> Show "All":
            text = res
                .getString(R.string.mm_filter_recipes_activity_time_seeker_all);
          }
          else if (minValue == res
              .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max))
          {
            // Maximum time -> Show "x plus":
            text = String.format(
                res.getString(R.string.mm_filter_recipes_activity_time_seeker_x_plus),
                res.getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max_first));
          }
          else
          {
            // Show "x minutes":
            text = String.format(
                res.getString(R.string.mm_filter_recipes_activity_time_seeker_x_min),
                minValue);
          }
        } // end if (minValue == maxValue)
        else
        {
          // Different values:
          if (minValue == res
              .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min)
              && maxValue == res
                  .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max))
          {
            // Time is unrestricted: Show "All":
            text = FilterRecipesActivity.this
                .getResources()
                .getString(
                    R.string.mm_filter_recipes_activity_time_seeker_all);
          }
          else if (minValue == res
              .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min)
              && maxValue != res
                  .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max))
          {
            // Minimum time is unrestricted: Show "0 - MAX":
            text = String.format(res.getString(
                R.string.mm_filter_recipes_activity_time_seeker_interval),
                0, maxValue);
          }
          else if (minValue != res
              .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_min)
              && maxValue == res
                  .getInteger(R.integer.mm_filter_recipes_activity_time_seeker_max))
          {
            // Show "More than x minutes":
            text = String.format(
                res.getString(R.string.mm_filter_recipes_activity_time_seeker_x_plus),
                minValue);
          }
          else
          {
            // Show "MIN - MAX":
            text = String.format(res.getString(
                R.string.mm_filter_recipes_activity_time_seeker_interval),
                minValue, maxValue);
          }
        } // end else

        timeShower.setText(text);
      }
    });
    timeSeeker.getThumb(0).setValue(
        timeSeeker.getThumb(0).getValue());
    timeSeeker.getThumb(1).setValue(
        timeSeeker.getThumb(1).getValue());

    // Initialize the difficulty spinner:
    difficultySpinner = (Spinner)findViewById(R.id.mm_filter_recipes_fragment_difficulty_spinner);
    // The spinner lists "Alle" first and then the given difficulties, so position 0 means no
    // difficulty restriction. resetFilters selects that position, and getDifficulty then returns
    // "Alle".
    String[] difficultiesNew = prependAllOption(difficulties);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_dropdown_item, difficultiesNew);
    difficultySpinner.setAdapter(adapter);

    // Initialize the veggie and vegan check buttons.
    vegetarianCheckBox = (CheckBox)findViewById(R.id.mm_filter_recipes_fragment_vegetarian);
    veganCheckBox = (CheckBox)findViewById(R.id.mm_filter_recipes_fragment_vegan);

    ViewPager viewPager = (ViewPager)findViewById(R.id.mm_filter_recipes_fragment_viewpager);
    pagerAdapter = new FilterRecipesPagerAdapter(
        getSupportFragmentManager(),
        this, this.allergens);
    viewPager.setAdapter(pagerAdapter);
    // Keeps every page except the visible one alive offscreen (page count minus one). This keeps
    // both filter fragments in place while the user switches tabs, which matters because
    // getCategories and getAllergens read them by index.
    viewPager.setOffscreenPageLimit(viewPager.getAdapter()
        .getCount() - 1);
    tabLayout = (TabLayout)findViewById(R.id.mm_filter_recipes_fragment_tablayout);
    tabLayout.setupWithViewPager(viewPager);

    LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.mm_filter_recipes_fragment_buttons_container);
    // In the left-handed layout the Cancel and OK buttons are aligned to the left edge, otherwise
    // to the right.
    if (AppPreferences.isLeftHandedLayout(this))
    {
      buttonLayout.setGravity(Gravity.LEFT);
    }
    else
    {
      buttonLayout.setGravity(Gravity.RIGHT);
    }

    Button cancel = (Button)findViewById(R.id.mm_filter_recipes_fragment_button_cancel);
    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Cancel goes through onBackPressed, so it still returns the current filter, with
        // performSearch false.
        onBackPressed();
      }
    });

    // Inside the anonymous listener "this" is the listener, so the activity is captured here for
    // the click handler.
    final Activity activity = this;
    Button ok = (Button)findViewById(R.id.mm_filter_recipes_fragment_button_ok);
    ok.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // OK is the only path that passes true, which also sends the search analytics event.
        Intent intent = createResultIntent(true);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
      }
    });

    // Restoring runs last because the setters write straight into the slider, spinner, text field
    // and check boxes, which must exist by then.
    restoreFilters();

  } // end onCreate()

  /**
   * Wraps the current filter bundle with the performSearch flag; the caller reads "performSearch"
   * to decide whether to run the search and "fra_bundle" for the values.
   */
  private Intent createResultIntent(boolean performSearch)
  {
    Bundle bundle = buildFilterBundle();

    if (performSearch)
    {
      AnalyticsEvents.sendSearchEvent(this, bundle);
    }
    Intent intent = new Intent();
    intent.putExtra("performSearch", performSearch);
    intent.putExtra("fra_bundle", bundle);

    return intent;
  } // end createResultIntent

  /**
   * Reads every value directly from its view or pager page at call time, so the pages must already
   * exist. The "tags" entry is always null because getTags returns null.
   */
  private Bundle buildFilterBundle()
  {
    String searchString = getSearchString();
    int timeLower = getTimeLower();
    int timeUpper = getTimeUpper();
    String difficulty = getDifficulty();
    boolean vegetarian = isVegetarian();
    boolean vegan = isVegan();
    String[] categories = getCategories();
    String[] tags = getTags();
    String[] allergens = getAllergens();

    Bundle bundle = new Bundle();
    bundle.putString("searchString", searchString);
    bundle.putInt("timeLower", timeLower);
    bundle.putInt("timeUpper", timeUpper);
    bundle.putString("difficulty", difficulty);
    bundle.putBoolean("vegetarian", vegetarian);
    bundle.putBoolean("vegan", vegan);
    bundle.putStringArray("categories", categories);
    bundle.putStringArray("tags", tags);
    bundle.putStringArray("allergens", allergens);

    return bundle;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Only the option lists are kept here; the user's current choices are stored separately by
    // saveFilters in onPause.
    outState.putStringArray("filrecact00", categories);
    outState.putStringArray("filrecact01", tags);
    outState.putStringArray("filrecact02", allergens);
    outState.putStringArray("filrecact03", difficulties);

  }

  @Override
  protected void onResume()
  {
    super.onResume();

    AnalyticsEvents.sendScreenView(this);
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.FilterRecipes,
        AppNavigation.AppState.Running);

    // Register new recipes listener:
    recipesReceiver = new NewRecipesReceiver();
    recipesReceiver.setListener(this);

    IntentFilter recipesIntentFilter = new IntentFilter(
        "com.torsavo.miasmat.action.NewRecipes");
    LocalBroadcastManager.getInstance(this).registerReceiver(recipesReceiver, recipesIntentFilter);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Stores the current view values so that the next onCreate can put them back through
    // restoreFilters.
    saveFilters();
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.FilterRecipes,
        AppNavigation.AppState.Paused);

    // Unregister new recipes listener:
    LocalBroadcastManager.getInstance(this).unregisterReceiver(recipesReceiver);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.FilterRecipes,
        AppNavigation.AppState.Destroyed);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.mm_filter_recipes_activity_menu, menu);
    // The delete icon is tinted white before it is set on the clear-filter menu item.
    Drawable drawable = ColoredDrawables.getColoredDrawable(this, R.drawable.mm_delete,
        R.color.mm_color_white);
    MenuItem menuItem = menu.findItem(R.id.mm_filter_recipes_activity_empty_filter);
    menuItem.setIcon(drawable);

    return true;
  } // end onCreateOptionsMenu()

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    int id = item.getItemId();
    // ret starts as true so that the up and clear-filter cases both report the item as handled;
    // only the default case asks super.
    boolean ret = true;
    switch (id)
    {
      case android.R.id.home:
      {
        onBackPressed();
        break;
      }
      case R.id.mm_filter_recipes_activity_empty_filter:
      {
        // Clearing the filter only resets the controls; the screen stays open and nothing is
        // returned yet.
        resetFilters();
        break;
      }
      default:
      {
        ret = super.onOptionsItemSelected(item);
        break;
      }
    }
    return ret;
  }

  @Override
  public void onBackPressed()
  {
    // Back, up and Cancel all end here. The result carries the current filter with performSearch
    // false, so the caller receives the edits without starting a search.
    Intent intent = createResultIntent(false);

    setResult(Activity.RESULT_OK, intent);
    super.onBackPressed();
    finish();
  }

  private void resetFilters()
  {
    // Each control goes back to its default: empty text, thumbs at the minimum and maximum
    // resources, difficulty position 0 ("Alle"), and both diet boxes unchecked.
    searchText.setText(null);
    timeSeeker.getThumb(0).setValue(
        getResources().getInteger(
            R.integer.mm_filter_recipes_activity_time_seeker_min));
    timeSeeker.getThumb(1).setValue(
        getResources().getInteger(
            R.integer.mm_filter_recipes_activity_time_seeker_max));
    difficultySpinner.setSelection(0);
    vegetarianCheckBox.setChecked(false);
    veganCheckBox.setChecked(false);

    // A page's fragment may not be created yet, so each one is null-checked before its selection
    // is cleared.
    Fragment frag = pagerAdapter.getRegisteredFragment(0);
    if (frag != null)
    {
      FilterRecipesCategoriesFragment catFrag = (FilterRecipesCategoriesFragment)frag;
      catFrag.clearSelection();
    }

    frag = pagerAdapter.getRegisteredFragment(1);
    if (frag != null)
    {
      FilterRecipesAllergensFragment allergensFrag = (FilterRecipesAllergensFragment)frag;
      allergensFrag.clearSelection();
    }
  }

  private void saveFilters()
  {
    FilterRecipesPreferences.saveFilter(this,
        getTimeLower(), getTimeUpper(),
        getDifficulty(), getSearchString(),
        isVegetarian(), isVegan(),
        getCategories(), getAllergens());
  }

  private void restoreFilters()
  {
    // Having no stored JSON and having stored data that loadFilter cannot turn into a state both
    // fall back to resetFilters. When a state exists, this method writes back only the time range,
    // difficulty, search text and the two diet flags; the category and allergen pages are not
    // touched here.
    JSONObject filterJson = FilterRecipesPreferences.loadFilterJson(this);
    if (filterJson == null)
    {
      resetFilters();
    }
    else
    {
      FilterRecipesPreferences.FilterState filterState = FilterRecipesPreferences
          .loadFilter(this);
      if (filterState != null)
      {
        setTimeLower(filterState.timeLower);
        setTimeUpper(filterState.timeUpper);
        setDifficulty(filterState.difficulty);
        setSearchString(filterState.searchText);
        setVegetarian(filterState.vegetarian);
        setVegan(filterState.vegan);
      }
      else
      {
        resetFilters();
      }
    }
  }

  /**
   * Builds an array one longer than the input, with "Alle" at index 0 and each input item shifted
   * up by one. For example, two difficulties give a three-item array, and an empty input gives
   * just "Alle".
   */
  private String[] prependAllOption(String[] strArray)
  {
    String[] newArray = new String[strArray.length + 1];
    newArray[0] = "Alle";
    for (int i = 0; i < strArray.length; i++)
    {
      newArray[i + 1] = strArray[i];
    }
    return newArray;
  }

  public String getSearchString()
  {
    return searchText.getText()
        .toString();
  }

  public int getTimeLower()
  {
    // Thumb 0 is the lower end of the time range.
    return timeSeeker.getThumb(0)
        .getValue();
  }

  public int getTimeUpper()
  {
    // Thumb 1 is the upper end of the time range.
    return timeSeeker.getThumb(1)
        .getValue();
  }

  public String getDifficulty()
  {
    // Returns the text of the selected spinner item, so it is "Alle" when position 0 is selected.
    return difficultySpinner.getSelectedItem()
        .toString();
  }

  public boolean isVegetarian()
  {
    return vegetarianCheckBox.isChecked();
  }

  public boolean isVegan()
  {
    return veganCheckBox.isChecked();
  }

  // ***************************************************
  // Setters for all filter attributes

  public void setSearchString(String searchString)
  {
    this.searchText.setText(searchString);
  }

  public void setTimeLower(int timeLower)
  {
    this.timeSeeker.getThumb(0).setValue(timeLower);
  }

  public void setTimeUpper(int timeUpper)
  {
    this.timeSeeker.getThumb(1).setValue(timeUpper);
  }

  /**
   * Searches the spinner items in order without regard to case and selects the first match. For
   * example, "EASY" matches an item "easy" at position 1, and position 1 is selected. If nothing
   * matches, a null argument included, the current selection stays unchanged.
   */
  public void setDifficulty(String difficulty)
  {
    boolean found = false;
    int selection = 0;
    int i = 0;
    while (!found && i < this.difficultySpinner.getAdapter()
        .getCount())
    {
      String optDifficulty = (String)this.difficultySpinner.getAdapter()
          .getItem(i);
      if (optDifficulty.equalsIgnoreCase(difficulty))
      {
        selection = i;
        found = true;
      }
      i++;
    }
    if (found)
    {
      this.difficultySpinner.setSelection(selection);
    }
  }

  public void setVegetarian(boolean vegetarian)
  {
    this.vegetarianCheckBox.setChecked(vegetarian);
  }

  public void setVegan(boolean vegan)
  {
    this.veganCheckBox.setChecked(vegan);
  }

  public String[] getCategories()
  {
    // Page 0 of the pager adapter is cast to the categories fragment; the pager must have created
    // it before this is called.
    Fragment frag = pagerAdapter.getRegisteredFragment(0);
    FilterRecipesCategoriesFragment catFrag = (FilterRecipesCategoriesFragment)frag;

    return catFrag.getSelectedCategories();
  }

  public String[] getTags()
  {
    // Tags are not offered on this screen, so the bundle always carries null for them.
    return null;
  }

  public String[] getAllergens()
  {
    // Page 1 of the pager adapter is cast to the allergens fragment, with the same requirement
    // that the pager has already created it.
    Fragment frag = pagerAdapter.getRegisteredFragment(1);
    FilterRecipesAllergensFragment allergensFrag = (FilterRecipesAllergensFragment)frag;

    return allergensFrag.getSelectedAllergens();
  }

  // ***************************************************
  // Interface TrackedScreen
  @Override
  public int getScreenNameResId()
  {
    return R.string.mm_ga_screen_filter_recipes;
  }

  @Override
  public Tracker getTracker()
  {
    // The cast assumes the application object is a MiasMatApplication.
    return ((MiasMatApplication)this.getApplication()).getTracker();
  }

  // ***************************************************
  // Interface NewRecipesListener
  @Override
  public Activity getActivity()
  {
    return this;
  }

  @Override
  public void finishWithResult(Intent result)
  {
    // The current filter is added to the supplied intent with performSearch false. This way the
    // caller keeps the user's edits even when a new-recipes event closes the screen.
    Bundle bundle = buildFilterBundle();

    result.putExtra("performSearch", false);
    result.putExtra("fra_bundle", bundle);
    setResult(Activity.RESULT_OK, result);
    finish();
  }

}
