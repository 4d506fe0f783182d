/*
 * Shows the about-app fragment under a toolbar whose up arrow acts as back. While the screen is in
 * the foreground it records its state in AppNavigation and listens for local new-recipes
 * broadcasts. onResume sends an analytics screen view, saves the Running state and registers a
 * fresh NewRecipesReceiver with this activity as its listener. onPause saves the Paused state and
 * unregisters that same receiver, so the two calls must stay paired. The TrackedScreen methods
 * give the analytics code the screen name resource and the application's tracker.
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
import com.torsavo.miasmat.gui.fragments.about.AboutAppFragment;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;

/**
 * This activity displays the about app fragment.
 * 
 */
public class AboutAppActivity extends AppCompatActivity implements TrackedScreen,
    NewRecipesListener
{
  /**
   * Created anew in every onResume and unregistered in onPause, so it is null until the first
   * onResume.
   */
  private NewRecipesReceiver recipesReceiver;

  // ***************************************************
  // Public methods
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mm_about_app_activity);
    Toolbar toolbar = (Toolbar)findViewById(R.id.mm_main_toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Initialize the about app fragment.
    AboutAppFragment frag = new AboutAppFragment();

    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
        .add(R.id.mm_content_frame, frag, "about_app_fragment")
        .commit();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    AnalyticsEvents.sendScreenView(this);
    // The About screen is recorded as Running here, and as Paused and Destroyed by the later
    // lifecycle callbacks.
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.AboutApp,
        AppNavigation.AppState.Running);

    // Register new recipes listener:
    recipesReceiver = new NewRecipesReceiver();
    recipesReceiver.setListener(this);

    // Only intents with exactly this action reach the receiver, and through LocalBroadcastManager
    // only broadcasts sent inside this app's process are delivered.
    IntentFilter recipesIntentFilter = new IntentFilter(
        "com.torsavo.miasmat.action.NewRecipes");
    LocalBroadcastManager.getInstance(this).registerReceiver(recipesReceiver, recipesIntentFilter);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.AboutApp,
        AppNavigation.AppState.Paused);

    // Unregister new recipes listener:
    LocalBroadcastManager.getInstance(this).unregisterReceiver(recipesReceiver);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    AppNavigation.saveNavigation(this, AppNavigation.AppScreen.AboutApp,
        AppNavigation.AppState.Destroyed);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    boolean ret = false;
    switch (id)
    {
      // The toolbar's up arrow, enabled in onCreate, is treated like the back button and reported
      // as handled.
      case android.R.id.home:
      {
        onBackPressed();
        ret = true;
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
    return R.string.mm_ga_screen_about;
  }

  @Override
  public Tracker getTracker()
  {
    // The cast assumes the application object is a MiasMatApplication, which holds the shared
    // analytics tracker.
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
    // The supplied intent is returned to the caller unchanged with RESULT_OK before the screen
    // closes.
    setResult(Activity.RESULT_OK, result);
    finish();
  }
}
