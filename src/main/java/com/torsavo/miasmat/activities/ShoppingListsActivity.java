/*
 * Hosts the shopping lists fragment under a toolbar with an up button. Closing by back, by up or
 * by finishWithResult returns RESULT_OK with loadShoppingList set to false. While resumed, it
 * registers a local receiver for the new-recipes action with itself as listener, and it
 * unregisters that receiver on pause. Each lifecycle step is saved through AppNavigation as
 * Running, Paused or Destroyed.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.gui.fragments.shoppinglists.ShoppingListsFragment;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;

public class ShoppingListsActivity extends AppCompatActivity implements TrackedScreen, NewRecipesListener {

	private NewRecipesReceiver newRecipesReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mm_shopping_lists_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.mm_main_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// The tag "shopping_lists_fragment" is how this fragment can be found again later. After a
		// rotation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.mm_content_frame, new ShoppingListsFragment(), "shopping_lists_fragment").commit();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		AnalyticsEvents.sendScreenView(this);
		AppNavigation.saveNavigation(this, AppNavigation.AppScreen.ShoppingLists, AppNavigation.AppState.Running);
		
		// A new receiver is made on every resume, and onPause unregisters this same instance, so
		// the field must not be replaced between the two calls.
		newRecipesReceiver = new NewRecipesReceiver();
		newRecipesReceiver.setListener(this);
		// This is the same action string that DatabaseManager broadcasts after a committed update
		// that added recipes.
		IntentFilter intentFilter = new IntentFilter("com.torsavo.miasmat.action.NewRecipes");
		
		LocalBroadcastManager.getInstance(this).registerReceiver(newRecipesReceiver, intentFilter);
    }

	@Override
    protected void onPause() {
    	super.onPause();
		AppNavigation.saveNavigation(this, AppNavigation.AppScreen.ShoppingLists, AppNavigation.AppState.Paused);
		
		// Unregisters the instance registered in onResume, so a paused screen gets no new-recipe
		// broadcasts.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newRecipesReceiver);
    }
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
		AppNavigation.saveNavigation(this, AppNavigation.AppScreen.ShoppingLists, AppNavigation.AppState.Destroyed);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The up arrow goes through onBackPressed, so it sets the same result as the back key.
			case android.R.id.home:
				handled = true;
				onBackPressed();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("loadShoppingList", false);
		// The result has to be set before the activity finishes, because the caller receives
		// whatever result is set when it finishes.
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
		finish();
	}
	
	@Override
	public int getScreenNameResId() {
		return R.string.mm_ga_screen_shopping_lists;
	}
	
	@Override
	public Tracker getTracker() {
		// The application object must be a MiasMatApplication, or this cast throws.
		return ((MiasMatApplication) getApplication()).getTracker();
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void finishWithResult(Intent data) {
		data.putExtra("loadShoppingList", false);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
