/*
 * Exercises the shopping tab of the main activity that ShoppingTestBase starts: choosing recipes,
 * sorting, ticking rows, the user's own typed items, the bulk menu actions, the buttons on a row
 * and the keep-screen-on window flag. Expected values are taken from the ShoppingListManager model
 * or the recipe tables. They are compared with the laid-out RecyclerView rows through the base
 * class's row(), rows() and text() helpers. Every action is followed by a wait, because recipe
 * amounts and list rebuilds reach the UI asynchronously.
 */
package com.torsavo.miasmat.shopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.IngredientActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager.ListMode;
import com.torsavo.miasmat.database.RecipeTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The shopping list tab: one test per job, from recipes chosen on the main screen. */
public class ShoppingListTest extends ShoppingTestBase {

    @Test
    public void cardPlusListsTheRecipesIngredientsScaledToThePortions() {
        // Fractions off makes amounts appear as decimals, matching decimal() below.
        fractions(false);
        Recipe recipe = activity.getRecipeSource().getRecipe(0);
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        // The first recipe's card is taken from adapter position 1 of the card list. Each click on
        // its + adds one portion, and each wait makes sure one click has counted before the next.
        View plus = cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mm_recipe_item_plus_button);
        plus.performClick();
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 1);
        plus.performClick();
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 2);
        shoppingList();
        // Ordering by recipe makes row 0 the recipe's header with its name, and the view-type 0
        // rows its ingredient lines.
        order(R.id.mm_toolbar_shopping_list_sorting_by_recipe_asc, ListMode.BY_RECIPE_ASCENDING);

        assertEquals(recipe.getName(), text(row(0)));
        IngredientsInRecipe lines = RecipeTable.queryIngredients(activity, recipe.getId());
        List<String> shown = rows(0);
        // One shown line per ingredient line of the recipe, so none are merged or dropped.
        assertEquals(lines.getIngredientCount(), shown.size());
        int plain = 0;
        for (int i = 0; i < lines.getIngredientCount(); i++) {
            Ingredient line = lines.getIngredient(i);
            // Row names start with an upper-case letter, so the expected name upper-cases only the
            // first character.
            String name = line.getName().substring(0, 1).toUpperCase() + line.getName().substring(1);
            // a line already in its base unit: quantity * 2 portions / the recipe's portions
            if (line.getUnit().equals(line.getBaseUnit())) {
                plain++;
                // For example, 500 g in a recipe for 4 portions gives 500 * 2 / 4 = 250 and the
                // row "Name | 250 g".
                String amount = decimal(line.getQuantity() * 2 / line.getPortions()) + " " + line.getBaseUnit();
                assertTrue(shown + " lacks " + name + " | " + amount, shown.contains(name + " | " + amount));
            }
        }
        // Without this check, a recipe with no base-unit lines would pass without any amount being
        // checked.
        assertTrue(plain > 0);
    }

    @Test
    public void sortingSubmenuOrdersByRecipeBothWaysAndByShopGroup() {
        // One portion each of the first two recipes; first and second are their names in
        // String.compareTo order, which the ascending mode must match.
        Recipe a = choose(0, 1), b = choose(1, 1);
        String first = a.getName().compareTo(b.getName()) < 0 ? a.getName() : b.getName();
        String second = first.equals(a.getName()) ? b.getName() : a.getName();
        // Total ingredient lines of both recipes, the count the shop-group mode must show without
        // merging.
        int lines = RecipeTable.queryIngredients(activity, a.getId()).getIngredientCount()
                + RecipeTable.queryIngredients(activity, b.getId()).getIngredientCount();
        shoppingList();

        order(R.id.mm_toolbar_shopping_list_sorting_by_recipe_asc, ListMode.BY_RECIPE_ASCENDING);
        // View-type 1 rows carry the recipe names in the by-recipe modes.
        assertEquals(java.util.Arrays.asList(first, second), rows(1));
        order(R.id.mm_toolbar_shopping_list_sorting_by_recipe_desc, ListMode.BY_RECIPE_DESCENDING);
        assertEquals(java.util.Arrays.asList(second, first), rows(1));
        // By shop group there are no recipe rows and at least two view-type 3 rows, and every
        // ingredient line of both recipes is its own row.
        order(R.id.mm_toolbar_shopping_list_sorting_by_shop_group, ListMode.BY_SHOP_GROUP);
        assertTrue(rows(3).size() >= 2);
        assertEquals(lines, rows(0).size());
        assertEquals(0, rows(1).size());
    }

    @Test
    public void tappingAnIngredientTicksAndUnticksItAndAllTickedCompletesTheList() {
        choose(0, 1);
        shoppingList();
        // A click toggles both the model's checked flag and the strike-through on the row's name;
        // the second click must undo both.
        int position = firstIngredientRow();
        Ingredient ingredient = (Ingredient) list().getItem(position);

        row(position).performClick();
        assertTrue(ingredient.isChecked());
        assertTrue(struck(row(position)));
        row(position).performClick();
        assertFalse(ingredient.isChecked());
        assertFalse(struck(row(position)));

        // Clearing first means a completion logged earlier cannot satisfy the check.
        ShadowLog.clear();
        for (int i = 0; i < list().getItemCount(); i++) {
            // Every ingredient row is clicked once, ticking all of them.
            if (list().getItem(i) instanceof Ingredient) row(i).performClick();
        }
        assertTrue(completionSent());
    }

    @Test
    public void ownItemsAreTypedEditedSelectedAndDeleted() {
        shoppingList();
        // With no recipe chosen, the last row is an EditText for a new own item.
        int last = list().getItemCount() - 1;
        EditText field = (EditText) row(last);
        // a hardware key passes the field's pre-input-method step first, as the window sends it
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K);
        if (!field.dispatchKeyEventPreIme(key)) field.dispatchKeyEvent(key);
        assertEquals("k", field.getText().toString());
        // Done on the editor commits the text: the row turns into a plain text row and a fresh
        // blank EditText follows it.
        field.setText("Kaffe");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.settle(200);
        assertEquals("Kaffe", text(row(last)));
        assertTrue("a new blank row follows", row(last + 1) instanceof EditText);

        // The edit button turns the row back into an EditText holding the saved text. Committing a
        // new text replaces that text without adding a row, so the count stays at last + 2.
        row(last).findViewById(R.id.mm_shopping_list_item_userDefinedItem_edit_button).performClick();
        TestApp.settle(200);
        EditText edit = (EditText) row(last);
        assertEquals("Kaffe", edit.getText().toString());
        edit.setText("Te");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.settle(200);
        assertEquals("Te", text(row(last)));
        assertEquals(last + 2, list().getItemCount());

        // Clicking the saved row selects it, which makes its delete button visible.
        row(last).performClick();
        View delete = row(last).findViewById(R.id.mm_shopping_list_item_userDefinedItem_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        List<Integer> redrawn = new java.util.ArrayList<>();
        // Overriding the payload variant catches every range change, since RecyclerView routes
        // change notifications through it with or without a payload; the recorded start positions
        // show which rows were redrawn.
        shoppingList().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                redrawn.add(positionStart);
            }
        });
        delete.performClick();
        TestApp.settle(200);
        // Deleting removes one row, bringing the count back to what it was before the item was
        // added.
        assertEquals(last + 1, list().getItemCount());
        // the own items' section is redrawn: its header and its one blank row
        assertEquals(java.util.Arrays.asList(last - 1, last), redrawn);
        assertTrue(row(last) instanceof EditText);
        assertEquals(1, list().getUserItems().size());
    }

    @Test
    public void markAllMarkNoneAndEmptyingTheList() {
        // Two portions of the first recipe; emptying must later bring its quantity back to 0.
        Recipe recipe = choose(0, 2);
        shoppingList();
        int position = firstIngredientRow();
        // Mark all ticks every ingredient in the model and strikes the first row through; mark
        // none reverses both.
        menuItem(R.id.mm_toolbar_shopping_list_mark_all);
        for (int i = 0; i < list().getItemCount(); i++) {
            if (list().getItem(i) instanceof Ingredient) assertTrue(((Ingredient) list().getItem(i)).isChecked());
        }
        assertTrue(struck(row(position)));
        menuItem(R.id.mm_toolbar_shopping_list_mark_none);
        for (int i = 0; i < list().getItemCount(); i++) {
            if (list().getItem(i) instanceof Ingredient) assertFalse(((Ingredient) list().getItem(i)).isChecked());
        }
        assertFalse(struck(row(position)));

        // Emptying asks first. Only the positive button clears the list, after which just the
        // three rows of an empty list remain and the first has view type 7.
        menuItem(R.id.mm_toolbar_shopping_list_empty);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mm_empty_shopping_list_dialog_message), dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list().getRecipeCount() == 0 && list().getItemCount() == 3);
        // Emptying also resets the recipe's chosen quantity, which the first card's count label on
        // the recipes tab must show as 0.
        assertEquals(0, activity.getRecipeQuantity(recipe.getId()));
        assertEquals(7, list().getItem(0).getViewType());
        activity.showRecipesTab();
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        waitFor(() -> "0".equals(((TextView) cards.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.mm_recipe_item_count)).getText().toString()));
    }

    @Test
    public void infoButtonOpensTheIngredientAndRecipeButtonTheRecipe() {
        Recipe recipe = choose(0, 1);
        shoppingList();
        int position = firstIngredientRow();
        Ingredient ingredient = (Ingredient) list().getItem(position);
        ShadowActivity shadow = shadowOf(activity);
        // Drains any earlier starts so the next entry read comes from the info button.
        while (shadow.getNextStartedActivityForResult() != null) { }

        // The info button starts the ingredient screen at once, with the ingredient as the
        // INGREDIENT extra. The recipe button's start arrives later, hence the wait, and carries
        // the recipe as the RECIPE extra with request code 3.
        row(position).findViewById(R.id.mm_shopping_list_item_infoButton).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(IngredientActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ingredient.getName(), ((Ingredient) started.intent.getParcelableExtra("INGREDIENT")).getName());

        row(position).findViewById(R.id.mm_shopping_list_item_recipeButton).performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(RecipeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
        assertEquals(recipe.getId(), ((Recipe) started.intent.getParcelableExtra("RECIPE")).getId());
    }

    @Test
    public void withNoRecipesThePlaceholderRowAndItsInfoDialogShow() {
        shoppingList();
        // With no recipe chosen the list has three rows; the first shows the no-recipes text, and
        // its info button opens a help dialog.
        assertEquals(3, list().getItemCount());
        assertEquals(activity.getString(R.string.mm_shopping_list_item_no_recipes_selected),
                ((TextView) row(0).findViewById(R.id.mm_shopping_list_item_no_recipes_selected)).getText().toString());
        row(0).findViewById(R.id.mm_shopping_list_item_no_recipes_selected_infoButton).performClick();
        assertEquals(activity.getString(R.string.mm_no_recipes_selected_helper_dialog_message), dialogMessage());
    }

    /**
     * True when FLAG_KEEP_SCREEN_ON is set; it is tested as a bit because other flags share the
     * field.
     */
    boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenStaysOnWhileTheShoppingTabShowsIfTheSettingAllows() {
        // The flag is off on the recipes tab, set while the shopping tab shows, and cleared on
        // leaving that tab.
        assertFalse(screenKeptOn());
        shoppingList();
        waitFor(this::screenKeptOn);
        activity.showRecipesTab();
        waitFor(() -> !screenKeptOn());

        // commit writes the preference synchronously, so the setting is off before the tab is
        // shown again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.mm_preferences_shopping_list_keep_screen_on_key), false).commit();
        shoppingList();
        TestApp.settle(200);
        assertFalse(screenKeptOn());
    }
}
