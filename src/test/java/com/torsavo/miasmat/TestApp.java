package com.torsavo.miasmat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsavo.miasmat.activities.LoadingAppActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.database.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared test helpers: start the app as the launcher does, and let its background work finish.
 * LoadingAppActivity and the lists load on real threads (and AsyncTasks) that post back to the main
 * looper, so the helpers wait in real time while running the main looper.
 */
public class TestApp {

    /**
     * Robolectric gives each test a fresh application and files dir, but Java statics persist in
     * the sandbox: the open database of an earlier test must not be reused.
     * (CategoryRepository, UnitSetup and TextFormatter are reloaded by every start.)
     */
    public static void reset() {
        DatabaseManager.reset();
    }

    /** The launcher intent of the installed app (MAIN/LAUNCHER from the manifest). */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Launcher intent → LoadingAppActivity → (database import, category tree, settings, 1.2 s wait)
     * → the MiasMatActivity it starts, set up and settled with its recipe list loaded.
     */
    public static MiasMatActivity startMainScreen() {
        return startMainScreen(launcherIntent());
    }

    public static MiasMatActivity startMainScreen(Intent launchIntent) {
        reset();
        LoadingAppActivity loading = Robolectric.buildActivity(LoadingAppActivity.class, launchIntent).setup().get();
        final org.robolectric.shadows.ShadowActivity shadow = shadowOf(loading);
        final Intent[] next = new Intent[1];
        boolean started = waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadow.getNextStartedActivity();
                return next[0] != null;
            }
        }, 15000);
        if (!started) {
            throw new AssertionError("LoadingAppActivity started no activity");
        }
        MiasMatActivity main = Robolectric.buildActivity(MiasMatActivity.class, next[0]).setup().get();
        settle();
        // the notification permission's request (UpdateTest checks it) is no screen of the app
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /**
     * Runs the main looper (and lets background threads work) until the condition holds or the
     * timeout passes. Returns whether it held.
     */
    public static boolean waitUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets posted work and short background jobs (queries, AsyncTasks) finish: about 0.5 s. */
    public static void settle() {
        settle(500);
    }

    public static void settle(long millis) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the main screen's tabs show (all TextViews in each tab's view). */
    public static List<String> tabTitles(MiasMatActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.mm_tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            String text = tab.getCustomView() != null ? texts(tab.getCustomView()) : String.valueOf(tab.getText());
            titles.add(text);
        }
        return titles;
    }

    /**
     * The recipe names in the recipe list, read from the card views: each adapter position is
     * bound into a view holder as the list does when it scrolls there.
     */
    @SuppressWarnings("unchecked")
    public static List<String> recipeNames(MiasMatActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        FrameLayout parent = new FrameLayout(activity);
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = (TextView) holder.itemView.findViewById(R.id.mm_recipe_item_recipe_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(text);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Rotates the screen: recreates the activity and returns the one Android builds in its place.
     */
    public static MiasMatActivity recreate(MiasMatActivity activity) {
        final Activity[] rebuilt = new Activity[1];
        ((Application) activity.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { rebuilt[0] = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        activity.recreate();
        settle(300);
        return (MiasMatActivity) rebuilt[0];
    }
}
