/*
 * Shows a splash screen while the app's startup work runs on background threads, then opens
 * MiasMatActivity once all of it is done. onCreate starts a database thread and a fixed 1.2 second
 * wait thread; onDatabaseReady then starts the category tree load and a thread for preference,
 * number format and unit setup. Each finished task sets its own flag through a synchronized
 * callback, and startMainWhenReady launches the main screen only when all four flags are true, so
 * the splash lasts at least as long as the slowest task. Two static helpers let other screens redo
 * or check the same setup.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.Tracker;
import com.torsavo.miasmat.MiasMatApplication;
import com.torsavo.miasmat.R;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.preferences.AppNavigation;
import com.torsavo.miasmat.util.TextFormatter;
import com.torsavo.miasmat.util.UnitSetup;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;

public class LoadingAppActivity extends AppCompatActivity implements ActivityCallbacks, TrackedScreen {
    private static final String tag = LoadingAppActivity.class.getSimpleName();
    /**
     * Completion flags, one per startup task; in this class they are set only inside the
     * synchronized callbacks, which serialises the threads that finish at different times.
     */
    private boolean waitDone = false, databaseLoaded = false, categoryTreeLoaded = false, otherStuffLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_loading_screen);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The splash icon is two thirds of the screen width, used for both sides so it stays
        // square; a 1080 pixel wide screen gives 720 by 720.
        double iconSize = 2 * metrics.widthPixels / 3.0;

        ImageView splashIcon = (ImageView) findViewById(R.id.mm_loading_screen_splash_icon);
        if(splashIcon != null) {
            // The cast assumes the icon's parent is a LinearLayout; the null check only skips
            // layouts that lack the icon.
            LinearLayout.LayoutParams currentParams = (LinearLayout.LayoutParams) splashIcon.getLayoutParams();
            currentParams.width = (int) iconSize;
            currentParams.height = (int) iconSize;
            splashIcon.setLayoutParams(currentParams);
        }

        // Only the database and wait threads start here; the category tree and other setup are
        // started from onDatabaseReady, after the database is available.
        startDatabaseThread();
        startWaitThread();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsEvents.sendScreenView(this);
        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.LoadingApp, AppNavigation.AppState.Loading);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.LoadingApp, AppNavigation.AppState.Paused);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppNavigation.saveNavigation(this, AppNavigation.AppScreen.LoadingApp, AppNavigation.AppState.Destroyed);
    }

    public void startMainWhenReady() {
        // Runs after each flag is set, but only the call that finds all four true launches the
        // main screen; earlier calls do nothing.
        if(databaseLoaded && categoryTreeLoaded && waitDone && otherStuffLoaded) {
            final Intent savedIntent = getIntent();
            final LoadingAppActivity activity = this;

            // The callbacks arrive on worker threads, so starting the activity and setting its
            // transition is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent newIntent = new Intent(activity, MiasMatActivity.class);
                    // If the app was opened with the new-recipes extra, that flag and the recipe
                    // id array are forwarded, and lappactivity is set to true for the receiving
                    // screen.
                    if(savedIntent != null && savedIntent.getBooleanExtra("com.torsavo.miasmat.action.NewRecipes", false)) {
                        newIntent.putExtra("com.torsavo.miasmat.action.NewRecipes", true);
                        newIntent.putExtra("notification_new_recipes_ids", savedIntent.getIntArrayExtra("notification_new_recipes_ids"));
                        newIntent.putExtra("lappactivity", true);
                    }

                    startActivity(newIntent);
                    overridePendingTransition(R.anim.mm_fade_in_fast, R.anim.mm_fade_out_fast);
                }
            });
        }
    }

    @Override
    public synchronized void onWaitFinished() {
        Log.i(tag, "Wait over.");
        waitDone = true;
        startMainWhenReady();
    }

    @Override
    public synchronized void onDatabaseReady() {
        Log.i(tag, "Database loaded.");
        databaseLoaded = true;
        startCategoryTreeThread();
        startOtherStuffThread();
    }

    @Override
    public synchronized void onCategoryTreeLoaded() {
        Log.i(tag, "CategoryTree loaded.");
        categoryTreeLoaded = true;
        startMainWhenReady();
    }

    @Override
    public synchronized void onOtherSetupFinished() {
        Log.i(tag, "Other stuff setup.");
        otherStuffLoaded = true;
        startMainWhenReady();
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    public void startWaitThread() {
        Log.i(tag, "Starting wait thread.");
        final LoadingAppActivity activity = this;
        // Sleeps 1200 ms so the splash has a minimum display time; an interrupted sleep is only
        // printed and the wait still counts as done.
        Thread waitThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.onWaitFinished();
            }
        };
        waitThread.setName("WaitThread");
        waitThread.start();
    }

    public void startDatabaseThread() {
        Log.i(tag, "Loading database.");
        final LoadingAppActivity activity = this;
        Thread loadDatabaseThread = new Thread() {
            public void run() {
                DatabaseManager.initialize(activity);
            }
        };
        loadDatabaseThread.setName("LoadDatabaseThread");
        loadDatabaseThread.start();
    }

    public void startCategoryTreeThread() {
        Log.i(tag, "Loading CategoryTree.");
        final LoadingAppActivity activity = this;
        Thread loadCategoryThread = new Thread() {
            public void run() {
                CategoryRepository.reload(activity);
            }
        };
        loadCategoryThread.setName("LoadCategoryTreeThread");
        loadCategoryThread.start();
    }

    public void startOtherStuffThread() {
        Log.i(tag, "Setting up other stuff.");
        final LoadingAppActivity activity = this;
        Thread otherThread = new Thread() {
            public void run() {
                // Passing false applies the XML defaults only if they have not been applied
                // before, so existing user choices are kept.
                PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
                TextFormatter.initDecimalFormat(activity);
                UnitSetup.setup(activity);

                activity.onOtherSetupFinished();
            }
        };
        otherThread.setName("SetupOtherStuffThread");
        otherThread.start();
    }

    /**
     * Runs the same steps as the other-setup thread, synchronously and with no callback, for
     * screens recreated from saved state such as RecipeActivity.
     */
    public static void setupAfterAppRestart(Context context) {
        Log.i(tag, "setupAfterAppRestart called!");
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        TextFormatter.initDecimalFormat(context);
        UnitSetup.setup(context);
    }

    /**
     * True only when all four static setups report ready; the 1.2 second wait plays no part here.
     */
    public static boolean isSetupComplete() {
        return TextFormatter.isDecimalFormatReady() && UnitSetup.isSetup() && CategoryRepository.isLoaded() && DatabaseManager.isReady();
    }

    @Override
    public int getScreenNameResId() {
        return R.string.mm_ga_screen_loading_app;
    }

    @Override
    public Tracker getTracker() {
        return ((MiasMatApplication) getApplication()).getTracker();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
