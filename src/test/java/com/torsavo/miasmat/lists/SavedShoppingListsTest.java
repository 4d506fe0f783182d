package com.torsavo.miasmat.lists;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.ShoppingListsActivity;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.preferences.RecipeUpdatePreferences;
import com.torsavo.miasmat.shoppinglistfiles.ShoppingListFiles;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Saved shopping lists (issue 7): save, my lists, open, delete, automatic save. */
@RunWith(RobolectricTestRunner.class)
public class SavedShoppingListsTest {

    private MiasMatActivity activity;

    @Before
    public void start() {
        activity = TestApp.startMainScreen();
        waitFor(() -> activity.getRecipeSource().getRecipeCount() > 1);
        shadowOf(activity).clearNextStartedActivities();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Recipe i of the list, with one portion chosen by its card's + button. */
    private Recipe choose(int i) {
        Recipe recipe = activity.getRecipeSource().getRecipe(i);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(i + 1).itemView.findViewById(R.id.mm_recipe_item_plus_button).performClick();
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 1);
        return recipe;
    }

    private void toolbarItem(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.mm_main_toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a list file as the app writes it (format in DATA.md). */
    static void writeList(Context context, String name, String timestamp, int[] ids, String[] names, String... own) throws Exception {
        JSONArray recipes = new JSONArray();
        for (int i = 0; i < ids.length; i++) {
            recipes.put(new JSONObject().put("id", ids[i]).put("name", names[i]).put("count", 2)
                    .put("selectedIngredients", new JSONArray()));
        }
        JSONArray items = new JSONArray();
        for (String text : own) {
            items.put(new JSONObject().put("text", text).put("isActive", false).put("selected", false));
        }
        JSONObject json = new JSONObject().put("fileVersion", 1).put("name", name)
                .put("dateExplicit", "1. mai 2026").put("timestamp", timestamp)
                .put("sortOrder", "BY_RECIPE_ASCENDING").put("recipes", recipes)
                .put("userDefinedItems", items);
        File dir = new File(context.getFilesDir(), "shopping_lists");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".shoppinglist"));
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    /** The saved-lists screen as the drawer item starts it (request 4). */
    private ShadowActivity.IntentForResult openMyListsFromDrawer() {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.mm_navigationview);
        drawer.getMenu().performIdentifierAction(R.id.mm_navigationview_my_shopping_lists, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShoppingListsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
        return started;
    }

    private static View row(Activity lists, int position) {
        RecyclerView rv = (RecyclerView) lists.findViewById(R.id.mm_shopping_lists_fragment_recyclerview);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void saveRefusesBadNamesAsksBeforeOverwritingAndWritesTheList() throws Exception {
        Recipe recipe = choose(0);
        activity.showShoppingTab();
        toolbarItem(R.id.mm_toolbar_shopping_list_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.mm_save_shopping_list_file_dialog_edittext);

        name.setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.mm_save_shopping_list_dialog_no_filename_provided), message(dialog));
        name.setText("Fest!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.mm_save_shopping_list_dialog_illegal_characters), message(dialog));
        assertTrue(dialog.isShowing());

        name.setText("Middag");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShoppingListFiles.loadAllShoppingLists(activity).size() == 1 && !dialog.isShowing());
        JSONObject saved = ShoppingListFiles.loadAllShoppingLists(activity).get(0);
        assertEquals("Middag", saved.getString("name"));
        JSONObject savedRecipe = saved.getJSONArray("recipes").getJSONObject(0);
        assertEquals(recipe.getId(), savedRecipe.getInt("id"));
        assertEquals(1, savedRecipe.getInt("count"));

        // Same name again: the overwrite question; its neutral button goes back to the name.
        toolbarItem(R.id.mm_toolbar_shopping_list_save);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.mm_save_shopping_list_file_dialog_edittext)).setText("Middag");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != again);
        AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(overwrite).contains("\"Middag\""));
        overwrite.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText back = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.mm_save_shopping_list_file_dialog_edittext);
        assertEquals("Middag", back.getText().toString());
    }

    @Test
    public void myListsFromDrawerShowNewestFirstAndOpeningOneReplacesTheList() throws Exception {
        Recipe a = activity.getRecipeSource().getRecipe(0);
        Recipe b = activity.getRecipeSource().getRecipe(1);
        writeList(activity, "Gammel", "2026-01-01 10:00:00", new int[]{a.getId()}, new String[]{a.getName()});
        writeList(activity, "Ny", "2026-05-01 10:00:00", new int[]{b.getId(), 99999}, new String[]{b.getName(), "Borte"}, "Servietter");

        ShadowActivity.IntentForResult started = openMyListsFromDrawer();
        Activity lists = Robolectric.buildActivity(ShoppingListsActivity.class, started.intent).setup().get();
        View first = row(lists, 0);
        assertEquals("Ny", text(first, R.id.mm_shopping_lists_item_name));
        assertEquals("1. mai 2026", text(first, R.id.mm_shopping_lists_item_date_explicit));
        assertEquals(String.format(lists.getString(R.string.mm_shopping_lists_activity_recipe_count_leading), 2),
                text(first, R.id.mm_shopping_lists_item_count));
        assertEquals("Gammel", text(row(lists, 1), R.id.mm_shopping_lists_item_name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.mm_shopping_lists_button_container_rightie).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.mm_shopping_lists_button_container_leftie).getVisibility());

        first.findViewById(R.id.mm_shopping_lists_item_button_open_rightie).performClick();
        assertTrue(lists.isFinishing());
        // The result crosses to the main screen in a Parcel, as the system carries it.
        Parcel parcel = Parcel.obtain();
        shadowOf(lists).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
        waitFor(() -> activity.getShoppingListManager().getRecipeQuantity(b.getId()) == 2);
        assertEquals(1, activity.getShoppingListManager().getRecipeCount());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.miasmat_pager)).getCurrentItem());
        waitFor(() -> activity.getRecipeSource().getRecipeCount() == 1);
        assertEquals(b.getId(), activity.getRecipeSource().getRecipe(0).getId());
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("Borte"));
        assertEquals("Servietter", activity.getShoppingListManager().getUserItems().get(0).getText());
    }

    @Test
    public void deleteAsksFirstAndLeftHandedUsesTheLeftButtons() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.mm_preferences_left_handed_layout_key), true).commit();
        Recipe a = activity.getRecipeSource().getRecipe(0);
        writeList(activity, "Helg", "2026-01-01 10:00:00", new int[]{a.getId()}, new String[]{a.getName()});

        toolbarItem(R.id.mm_toolbar_action_saved_shopping_lists);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        Activity lists = Robolectric.buildActivity(ShoppingListsActivity.class, started.intent).setup().get();
        View item = row(lists, 0);
        assertEquals(View.GONE, item.findViewById(R.id.mm_shopping_lists_button_container_rightie).getVisibility());

        item.findViewById(R.id.mm_shopping_lists_item_button_delete_leftie).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(confirm).contains("Helg"));
        assertTrue(ShoppingListFiles.shoppingListExists("Helg", lists));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShoppingListFiles.shoppingListExists("Helg", lists));
        waitFor(() -> row(lists, 0).findViewById(R.id.mm_shopping_lists_no_shopping_lists) != null);
    }

    @Test
    public void listIsSavedAutomaticallyAndComesBackWithThePendingPortionChange() {
        Recipe recipe = choose(0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        waitFor(() -> ShoppingListFiles.loadAutomaticSave(activity) != null);
        // The automatic save is not one of "my lists".
        assertTrue(ShoppingListFiles.loadAllShoppingLists(activity).isEmpty());
        RecipeUpdatePreferences.saveRecipeUpdate(activity, recipe.getId(), 2);

        MiasMatActivity again = TestApp.startMainScreen();
        waitFor(() -> again.getShoppingListManager().getRecipeQuantity(recipe.getId()) == 3);
        assertEquals(1, again.getShoppingListManager().getRecipeCount());
    }
}
