/*
 * Shows one ingredient, read as a Parcelable from the "INGREDIENT" intent extra, in an
 * IngredientFragment placed in the content frame. onResume sends a screen view, plus an
 * ingredient-view event carrying the ingredient's name when one was passed. It also records the
 * Running state in AppNavigation and registers a receiver for local new-recipes broadcasts.
 * onPause records Paused and unregisters that receiver, and onDestroy records Destroyed. The up
 * arrow acts like back, and finishWithResult hands a supplied intent back with RESULT_OK and
 * closes the screen.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.gui.fragments.ingredient.IngredientFragment;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;

/**
 * This activity displays the information about one ingredient.
 * 
 * <br>
 * 
 * This activity has to get: * Ingredient argument with the ingredient in an intent.
 * 
 */
public class IngredientActivity extends AppCompatActivity implements TrackedScreen,
    NewRecipesListener
{
  /**
   * Read once in onCreate from the intent; it stays null if the extra is missing, which onResume
   * checks.
   */
  private Ingredient ingredient;
  /**
   * Created in every onResume and unregistered in onPause.
   */
  private NewRecipesReceiver recipesReceiver;

  // ***************************************************
  // Public methods
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mm_ingredient_activity);
    {
      Toolbar toolbar = (Toolbar)findViewById(R.id.mm_main_toolbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();

      if (actionBar != null)
      {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }

    ingredient = getIntent().getParcelableExtra("INGREDIENT");

    // A fragment is built on every onCreate, but it is added only when there is no saved state.
    IngredientFragment frag = IngredientFragment.newInstance(ingredient);

    FragmentManager fragmentManager = getSupportFragmentManager();
    // After a rotation the fragment manager restores the fragment itself.
    if (savedInstanceState == null)
    {
      fragmentManager.beginTransaction()
          .add(R.id.mm_content_frame, frag, "ingredient_fragment")
          .commit();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    AnalyticsEvents.sendScreenView(this);
    // The ingredient-view event needs the ingredient's name, so it is sent only when the extra was
    // present.
    if (ingredient != null)
    {
      AnalyticsEvents.sendIngredientView(this, ingredient.getName());
    }

    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.Ingredient,
        AppNavigation.AppState.Running);

    // Register new recipes listener:
    recipesReceiver = new NewRecipesReceiver();
    recipesReceiver.setListener(this);

    // Only intents with this exact action, sent within this app through LocalBroadcastManager,
    // reach the receiver.
    IntentFilter recipesIntentFilter = new IntentFilter(
        "com.torsavo.miasmat.action.NewRecipes");
    LocalBroadcastManager.getInstance(this).registerReceiver(recipesReceiver, recipesIntentFilter);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.Ingredient,
        AppNavigation.AppState.Paused);

    // Unregister new recipes listener:
    LocalBroadcastManager.getInstance(this).unregisterReceiver(recipesReceiver);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.Ingredient,
        AppNavigation.AppState.Destroyed);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    int id = item.getItemId();
    // ret starts as true so that the up arrow counts as handled; other items are passed to super.
    boolean ret = true;
    switch (id)
    {
      case android.R.id.home:
      {
        onBackPressed();
        break;
      }
      default:
      {
        ret = super.onOptionsItemSelected(item);
        break;
      }
    }
    return ret;
  } // end onOptionsItemSelected()

  // ***************************************************
  // Interface TrackedScreen
  @Override
  public int getScreenNameResId()
  {
    return R.string.mm_ga_screen_ingredient;
  }

  @Override
  public Tracker getTracker()
  {
    // The cast assumes the application object is a MiasMatApplication, which holds the analytics
    // tracker.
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
    // The supplied intent is passed back unchanged with RESULT_OK before the screen closes.
    setResult(Activity.RESULT_OK, result);
    finish();
  }

}
