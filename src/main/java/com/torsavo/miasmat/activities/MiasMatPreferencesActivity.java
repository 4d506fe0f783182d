/*
 * Hosts the settings screen: a toolbar with an up arrow and a PreferencesFragment placed in the
 * content frame. While in the foreground it sends each changed preference key to analytics and
 * listens for local new-recipe broadcasts, registering both in onResume and removing both in
 * onPause so neither is active while paused. Leaving by back or up returns RESULT_OK to the
 * caller, and finishWithResult, from the NewRecipesListener interface this screen registers with
 * its receiver, ends it with a given result intent.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.gui.fragments.preferences.PreferencesFragment;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.services.NewRecipesListener;
import com.torsavo.miasmat.services.NewRecipesReceiver;

public class MiasMatPreferencesActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackedScreen, NewRecipesListener {
    private NewRecipesReceiver recipeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mm_main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Replace rather than add, so only one settings fragment sits in the frame; the tag lets
        // it be looked up by name.
        getFragmentManager().beginTransaction()
                .replace(R.id.mm_content_frame, new PreferencesFragment(), "settings_fragment")
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsEvents.sendScreenView(this);
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.MiasMatPreferences, AppNavigation.AppState.Running);
        // A fresh receiver is created on every resume, and the field keeps it so onPause
        // unregisters that same instance.
        recipeReceiver = new NewRecipesReceiver();
        recipeReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter("com.torsavo.miasmat.action.NewRecipes");
        LocalBroadcastManager.getInstance(this).registerReceiver(recipeReceiver, intentFilter);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Sends the key of every changed preference to analytics; it fires only between onResume and
     * onPause, while the listener is registered.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AnalyticsEvents.sendSettingChanged(this, key);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.MiasMatPreferences, AppNavigation.AppState.Paused);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.recipeReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.MiasMatPreferences, AppNavigation.AppState.Destroyed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow goes through onBackPressed so both exits set the same
                // result.
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity; the intent
        // carries no extras, only RESULT_OK.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
        finish();
    }

    @Override
    public int getScreenNameResId() {
        return R.string.mm_ga_screen_preferences;
    }

    @Override
    public Tracker getTracker() {
        return ((MiasMatApplication) getApplication()).getTracker();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void finishWithResult(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }
}
