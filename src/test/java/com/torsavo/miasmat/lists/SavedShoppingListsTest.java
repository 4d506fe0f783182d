/*
 * Robolectric tests of shopping lists saved as files: the save dialog's name checks and overwrite
 * question, and the saved-lists screen with its newest-first order and left-handed buttons. They
 * also cover opening a list into the main screen, deleting with a confirmation, and the automatic
 * save made when the main screen is destroyed. writeList writes list files straight into the
 * shopping_lists folder in the JSON form the app reads, so tests can prepare lists without the
 * dialog. The saved-lists screen is built from the intent the main screen started, and its result
 * intent is handed back through receiveResult.
 */
package com.torsavo.miasmat.lists;

import static com.torsavo.miasmat.lists.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

/** Saved shopping lists: save, my lists, open, delete, automatic save. */
@RunWith(RobolectricTestRunner.class)
public class SavedShoppingListsTest {

    /**
     * A fresh main screen for each test, from setUp.
     */
    private MiasMatActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    /** A list file in the app's format (DATA.md), two portions of each recipe. */
    static void writeList(Context context, String name, String timestamp, Recipe[] recipes, String... own) throws Exception {
        // Each recipe entry gets a count of 2 and no selected ingredients; each own item is
        // inactive and unselected.
        JSONArray jRecipes = new JSONArray();
        for (Recipe r : recipes) {
            jRecipes.put(new JSONObject().put("id", r.getId()).put("name", r.getName()).put("count", 2)
                    .put("selectedIngredients", new JSONArray()));
        }
        JSONArray items = new JSONArray();
        for (String text : own) {
            items.put(new JSONObject().put("text", text).put("isActive", false).put("selected", false));
        }
        // Every file gets the same dateExplicit, so only the timestamp separates two lists.
        JSONObject json = new JSONObject().put("fileVersion", 1).put("name", name).put("dateExplicit", "1. mai 2026")
                .put("timestamp", timestamp).put("sortOrder", "BY_RECIPE_ASCENDING").put("recipes", jRecipes)
                .put("userDefinedItems", items);
        // The folder is created if it is missing, and the file is named after the list plus
        // ".shoppinglist".
        File dir = new File(context.getFilesDir(), "shopping_lists");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".shoppinglist"))) {
            // Written as UTF-8, so names such as "Bløtkake" keep their letters.
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** Row i of the saved-lists screen, once loaded. */
    private static View row(Activity lists, int i) {
        RecyclerView rv = (RecyclerView) lists.findViewById(R.id.mm_shopping_lists_fragment_recyclerview);
        // Polls until the row is bound, then looks it up once more to return it.
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The saved-lists screen the main screen started (request 4). */
    private Activity openMyLists(ShadowActivity.IntentForResult started) {
        assertEquals(ShoppingListsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
        // Builds and resumes the saved-lists screen with exactly the intent the main screen sent.
        return Robolectric.buildActivity(ShoppingListsActivity.class, started.intent).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The returned dialog lets a caller check that a rejected name keeps it open.
     */
    private static AlertDialog saveDialogWith(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mm_save_shopping_list_file_dialog_edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void saveRefusesBadNamesAsksBeforeOverwritingAndWritesTheList() throws Exception {
        // The chosen recipe ends up saved with a count of 1.
        Recipe recipe = choose(activity, 0);
        activity.showShoppingTab();
        toolbarItem(activity, R.id.mm_toolbar_shopping_list_save);
        // A name of only spaces counts as no name.
        AlertDialog dialog = saveDialogWith("   ");
        assertEquals(activity.getString(R.string.mm_save_shopping_list_dialog_no_filename_provided), dialogMessage());
        // "Fest!" differs from the accepted "Middag" only by the "!", which triggers the
        // illegal-characters message.
        saveDialogWith("Fest!");
        assertEquals(activity.getString(R.string.mm_save_shopping_list_dialog_illegal_characters), dialogMessage());
        assertTrue(dialog.isShowing());

        saveDialogWith("Middag");
        // Waits both for the file to exist and for the dialog to close.
        waitFor(() -> ShoppingListFiles.loadAllShoppingLists(activity).size() == 1 && !dialog.isShowing());
        JSONObject saved = ShoppingListFiles.loadAllShoppingLists(activity).get(0);
        assertEquals("Middag", saved.getString("name"));
        JSONObject savedRecipe = saved.getJSONArray("recipes").getJSONObject(0);
        assertEquals(recipe.getId(), savedRecipe.getInt("id"));
        assertEquals(1, savedRecipe.getInt("count"));

        // The same name again asks first; the neutral button goes back to the name.
        toolbarItem(activity, R.id.mm_toolbar_shopping_list_save);
        AlertDialog again = saveDialogWith("Middag");
        // The overwrite question is a new dialog, so the wait is for the latest dialog to change.
        waitFor(() -> ShadowDialog.getLatestDialog() != again);
        assertTrue(dialogMessage().contains("\"Middag\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mm_save_shopping_list_file_dialog_edittext) != null);
        EditText back = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.mm_save_shopping_list_file_dialog_edittext);
        // Going back keeps the typed name in the field.
        assertEquals("Middag", back.getText().toString());
    }

    @Test
    public void myListsFromDrawerShowNewestFirstAndOpeningOneReplacesTheList() throws Exception {
        Recipe a = activity.getRecipeSource().getRecipe(0);
        Recipe b = activity.getRecipeSource().getRecipe(1);
        // Recipe 99999, "Borte", is not among the app's recipes, so opening a list that holds it
        // leaves it out and names it in a message, as the last assertion checks.
        Recipe gone = new Recipe(99999, "Borte", false, "", 4, 0, 0, 0f, "", "", "", true, "", "", false, 0, "");
        writeList(activity, "Gammel", "2026-01-01 10:00:00", new Recipe[]{a});
        // "Ny" has the later timestamp and holds two recipes and one own item.
        writeList(activity, "Ny", "2026-05-01 10:00:00", new Recipe[]{b, gone}, "Servietter");
        // A file that cannot be parsed is left out.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "shopping_lists/Skadet.shoppinglist"))) {
            out.write('{');
        }
        // Only the two readable files count.
        assertEquals(2, ShoppingListFiles.loadAllShoppingLists(activity).size());

        drawerItem(activity, R.id.mm_navigationview_my_shopping_lists);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Opened from the drawer entry, with request code 4 checked.
        Activity lists = openMyLists(started);
        View first = row(lists, 0);
        // The later timestamp comes first.
        assertEquals("Ny", text(first, R.id.mm_shopping_lists_item_name));
        assertEquals("1. mai 2026", text(first, R.id.mm_shopping_lists_item_date_explicit));
        // The count shows both recipes written to the file, including the one the app lacks.
        assertEquals(String.format(lists.getString(R.string.mm_shopping_lists_activity_recipe_count_leading), 2),
                text(first, R.id.mm_shopping_lists_item_count));
        assertEquals("Gammel", text(row(lists, 1), R.id.mm_shopping_lists_item_name));
        // By default the right-hand buttons are used, so the left container is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.mm_shopping_lists_button_container_leftie).getVisibility());

        first.findViewById(R.id.mm_shopping_lists_item_button_open_rightie).performClick();
        // Opening a list finishes the screen with its result.
        assertTrue(lists.isFinishing());
        // The result reaches the main screen in a Parcel, as the system carries it.
        Parcel parcel = Parcel.obtain();
        shadowOf(lists).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Recreating the intent from the parcel means the extras pass through the same marshalling
        // as between real activities.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
        waitFor(() -> activity.getShoppingListManager().getRecipeQuantity(b.getId()) == 2);
        // Only b is taken over, with the file's count of 2; Borte is dropped.
        assertEquals(1, activity.getShoppingListManager().getRecipeCount());
        assertEquals("Servietter", activity.getShoppingListManager().getUserItems().get(0).getText());
        // The main screen switches its pager to page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.miasmat_pager)).getCurrentItem());
        // The recipe list then shows just the opened list's recipes.
        waitFor(() -> activity.getRecipeSource().getRecipeCount() == 1);
        assertEquals(b.getId(), activity.getRecipeSource().getRecipe(0).getId());
        assertTrue(dialogMessage().endsWith("handlelisten: Borte"));
    }

    @Test
    public void aListWithoutRecipesOpensAfterTheScreenIsRotated() throws Exception {
        File dir = new File(activity.getFilesDir(), "shopping_lists");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Ting.shoppinglist"))) {
            // This file has no "recipes" key at all, only one own item.
            out.write(("{\"fileVersion\":1,\"name\":\"Ting\",\"dateExplicit\":\"1. mai 2026\",\"timestamp\":\"2026-05-01 10:00:00\","
                    + "\"sortOrder\":\"BY_RECIPE_ASCENDING\",\"userDefinedItems\":[{\"text\":\"Servietter\",\"isActive\":false,\"selected\":false}]}").getBytes("UTF-8"));
        }
        drawerItem(activity, R.id.mm_navigationview_my_shopping_lists);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // recreate() tears the screen down and builds it again, as a rotation does; exactly one
        // fragment must remain afterwards.
        ShoppingListsActivity lists = Robolectric.buildActivity(ShoppingListsActivity.class, started.intent).setup().recreate().get();
        assertEquals(1, lists.getSupportFragmentManager().getFragments().size());

        row(lists, 0).findViewById(R.id.mm_shopping_lists_item_button_open_rightie).performClick();
        assertTrue(lists.isFinishing());
        // Here the result intent is passed straight back, without a parcel.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        waitFor(() -> activity.getShoppingListManager().getUserItems().size() > 0
                && "Servietter".equals(activity.getShoppingListManager().getUserItems().get(0).getText()));
        // The opened list adds own items but no recipes.
        assertEquals(0, activity.getShoppingListManager().getRecipeCount());
    }

    @Test
    public void deleteAsksFirstAndLeftHandedUsesTheLeftButtons() throws Exception {
        // commit writes at once, so the saved-lists screen reads the left-handed setting when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.mm_preferences_left_handed_layout_key), true).commit();
        writeList(activity, "Helg", "2026-01-01 10:00:00", new Recipe[]{activity.getRecipeSource().getRecipe(0)});

        // The toolbar entry opens the same screen as the drawer entry.
        toolbarItem(activity, R.id.mm_toolbar_action_saved_shopping_lists);
        Activity lists = openMyLists(shadowOf(activity).getNextStartedActivityForResult());
        View item = row(lists, 0);
        // With the left-handed setting, the right-hand buttons are hidden.
        assertEquals(View.GONE, item.findViewById(R.id.mm_shopping_lists_button_container_rightie).getVisibility());

        item.findViewById(R.id.mm_shopping_lists_item_button_delete_leftie).performClick();
        assertTrue(dialogMessage().contains("Helg"));
        // The question comes first; until it is answered, the file stays.
        assertTrue(ShoppingListFiles.shoppingListExists("Helg", lists));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShoppingListFiles.shoppingListExists("Helg", lists));
        // Once the last list is gone, row 0 becomes the no-lists row.
        waitFor(() -> row(lists, 0).findViewById(R.id.mm_shopping_lists_no_shopping_lists) != null);
    }

    @Test
    public void listIsSavedAutomaticallyAndComesBackWithThePendingPortionChange() {
        Recipe recipe = choose(activity, 0);
        // choose set 1 portion; this adds 1, making 2.
        activity.updateRecipeAmount(recipe, 1);
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 2);
        // Pausing and then destroying the main screen triggers the automatic save.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        waitFor(() -> ShoppingListFiles.loadAutomaticSave(activity) != null);
        // The automatic save is kept apart from the lists the user saved.
        assertTrue("not one of my lists", ShoppingListFiles.loadAllShoppingLists(activity).isEmpty());
        // A pending change of -1 for this recipe is stored before the main screen starts again.
        RecipeUpdatePreferences.saveRecipeUpdate(activity, recipe.getId(), -1);

        MiasMatActivity again = TestApp.startMainScreen();
        // The restored 2 portions plus the pending -1 give 1.
        waitFor(() -> again.getShoppingListManager().getRecipeQuantity(recipe.getId()) == 1);
        assertEquals(1, again.getShoppingListManager().getRecipeCount());
    }
}
