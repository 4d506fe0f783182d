/*
 * Sets up the shopping tab tests under Robolectric: start() opens the main screen before each
 * test, and every helper acts on or reads through that activity. Actions go through the model
 * (choose) or the toolbar menu (menuItem, order). Reads go through the laid-out RecyclerView (row,
 * rows, text), so checks compare the model with what is displayed. waitFor lets background tasks
 * and main-looper work finish, and most helpers call it before returning.
 */
package com.torsavo.miasmat.shopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager.ListMode;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Helpers for the shopping tab tests: the main screen as the app starts it, a tall screen so all rows are laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h6000dp")
public abstract class ShoppingTestBase {

    /**
     * Reassigned by tests that recreate the activity, so helpers read the field at call time.
     */
    MiasMatActivity activity;

    @Before
    public void start() {
        activity = TestApp.startMainScreen();
        // More than one recipe is needed because tests pick indices 0 and 1.
        waitFor(() -> activity.getRecipeSource().getRecipeCount() > 1);
    }

    /** Waits for the condition and for the list's tasks, so their results reach the UI thread too. */
    static void waitFor(BooleanSupplier condition) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Keeps looping while the condition is false or an AsyncTask pool thread is still active.
        // There are up to 1000 rounds of at least 10 ms real time each, about 10 s before giving
        // up.
        for (int i = 0; i < 1000 && !(condition.getAsBoolean() && tasks.getActiveCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10); // the fake clock (frames) and real time (background threads)
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A last idle runs anything a finishing task posted; if the condition is still false after
        // the rounds, the test fails here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    ShoppingListManager list() {
        return activity.getShoppingListManager();
    }

    void menuItem(int id) {
        // Idling first runs work already posted to the main thread before the menu action is
        // performed.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.mm_main_toolbar)).getMenu().performIdentifierAction(id, 0);
        TestApp.settle(200);
    }

    void order(int menuId, ListMode mode) {
        menuItem(menuId);
        // The mode changes asynchronously; waiting for it and then settling gives the re-sorted
        // rows time to lay out.
        waitFor(() -> list().getMode() == mode);
        TestApp.settle(200);
    }

    /** Portions added as the card's + does (MiasMatActivity.updateRecipeAmount). */
    Recipe choose(int index, int portions) {
        // The target is read before updating: for example, 1 existing + 2 waits for 3, and a
        // negative portions count waits for a lower total in the same way.
        Recipe recipe = activity.getRecipeSource().getRecipe(index);
        int wanted = activity.getRecipeQuantity(recipe.getId()) + portions;
        activity.updateRecipeAmount(recipe, portions);
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == wanted);
        return recipe;
    }

    RecyclerView shoppingList() {
        activity.showShoppingTab();
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.mm_shopping_list_recyclerview);
        // Ready only when the adapter count matches the model and the last row has a view holder.
        // row() calls this every time, so each lookup sees a laid-out list.
        waitFor(() -> view.getAdapter().getItemCount() == list().getItemCount()
                && view.findViewHolderForAdapterPosition(list().getItemCount() - 1) != null);
        return view;
    }

    View row(int position) {
        RecyclerView.ViewHolder holder = shoppingList().findViewHolderForAdapterPosition(position);
        // Fails with the position when that row has no view holder.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The visible texts of a row, joined by " | ". */
    static String text(View view) {
        // Views that are INVISIBLE or GONE add nothing, and neither do their children. A TextView,
        // including an EditText or a button, gives its text. For example, a row showing
        // "Hvetemel", a hidden field and "1300 g" gives "Hvetemel | 1300 g".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() == 0 ? "" : " | ").append(t);
            }
        }
        return sb.toString();
    }

    List<String> rows(int viewType) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getItemCount(); i++) {
            // Texts of the rows whose model item has this view type, in list order.
            if (list().getItem(i).getViewType() == viewType) out.add(text(row(i)));
        }
        return out;
    }

    int firstIngredientRow() {
        for (int i = 0; i < list().getItemCount(); i++) {
            if (list().getItem(i) instanceof Ingredient) return i;
        }
        throw new AssertionError("no ingredient row");
    }

    static boolean struck(View row) {
        TextView name = (TextView) row.findViewById(R.id.mm_shopping_list_item_ingredientName);
        // True when the name's paint carries STRIKE_THRU_TEXT_FLAG.
        return (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** Whether the list's completion reached analytics since the log was cleared. */
    boolean completionSent() {
        String completed = activity.getString(R.string.mm_ga_event_shopping_list_action_completed_shopping_list);
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) sent |= item.msg.contains(completed);
        return sent;
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view of the most recent dialog; with no dialog, or a dialog without
        // that view, this throws a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** "1,5" style: at most two decimals, comma (the settings' defaults with fractions off). */
    static String decimal(float amount) {
        // German symbols give a comma separator, and "#.##" rounds to two places and drops
        // trailing zeros, so 1.5f gives "1,5" and 2f gives "2".
        return new java.text.DecimalFormat("#.##", new java.text.DecimalFormatSymbols(java.util.Locale.GERMANY)).format(amount);
    }

    void fractions(boolean on) {
        // commit writes synchronously, so the setting is stored before the settle.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.mm_preferences_numbers_as_fractions_key), on).commit();
        TestApp.settle(100);
    }
}
