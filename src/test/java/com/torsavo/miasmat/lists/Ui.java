/*
 * Helpers that drive the main screen under Robolectric for the lists, share and settings tests.
 * start opens the screen, waits until its recipe source lists more than one recipe, then drops the
 * activity starts queued during startup so a test reads only the starts it causes. The tap helpers
 * press a toolbar, drawer or card view and then run the main looper, so posted work has landed
 * before the caller checks anything. choose builds on tapCard and waitFor and returns only once
 * the shopping quantity has reached one portion.
 */
package com.torsavo.miasmat.lists;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Recipe;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Taps and waits shared by the lists, share and settings tests. */
public class Ui {

    public static MiasMatActivity start() {
        MiasMatActivity activity = TestApp.startMainScreen();
        waitFor(() -> activity.getRecipeSource().getRecipeCount() > 1);
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Fails the test if the condition is still false when the 10000 limit given to
     * TestApp.waitUntil runs out.
     */
    public static void waitFor(Callable<Boolean> condition) {
        assertTrue(TestApp.waitUntil(condition, 10000));
    }

    public static void toolbarItem(Activity screen, int id) {
        // Runs pending main-looper work first so the toolbar menu matches the current page before
        // the item is looked up; the idle after it runs the work the action posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) screen.findViewById(R.id.mm_main_toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void drawerItem(Activity main, int id) {
        ((NavigationView) main.findViewById(R.id.mm_navigationview)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a recipe card (i: list index) on view id: its + button or its name. */
    public static Recipe tapCard(MiasMatActivity main, int i, int id) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mm_filtered_recipes_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // Adapter position i + 1 holds recipe i, so adapter position 0 is not a recipe card. The
        // recipe returned is read from the source after the click.
        list.findViewHolderForAdapterPosition(i + 1).itemView.findViewById(id).performClick();
        return main.getRecipeSource().getRecipe(i);
    }

    /** One portion of recipe i chosen with its card's + button. */
    public static Recipe choose(MiasMatActivity main, int i) {
        Recipe recipe = tapCard(main, i, R.id.mm_recipe_item_plus_button);
        // Waits for exactly 1, so the recipe must have had no portions before the tap.
        waitFor(() -> main.getRecipeQuantity(recipe.getId()) == 1);
        TestApp.settle();
        return recipe;
    }
}
