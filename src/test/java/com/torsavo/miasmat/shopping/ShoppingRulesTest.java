/*
 * Checks the shopping list's arithmetic and persistence against bundled recipes picked by database
 * id, with fractions off so that amounts read as decimals such as "242,75". chooseId adds portions
 * as choose does but takes a recipe id. lines, at and item find a named ingredient's rows or model
 * item, so expectations can be stated per ingredient. The tests cover summing across recipes, a
 * unit that cannot be converted to the base unit, completing a list by recipe, modes and amounts
 * after recreate, and a Bundle round trip through a Parcel.
 */
package com.torsavo.miasmat.shopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListActivityController;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager.ListMode;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.RecipeTable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the shopping list rests on, on the bundled recipes: summing across recipes, unit
 * conversion to the ingredient's base unit, and a list that survives rotation and a parcel.
 * Grovbrød (5, 1 brød): Hvetemel 4 dl; Sjokoladekake (6, 12 biter): Hvetemel 2 dl, Smør 200 g;
 * Kanelboller (7, 16 boller): Hvetemel 1 kg; Grønnsakslasagne (4, 4 porsjoner): Smør 3 ss, Spinat 200 g.
 * Hvetemel weighs 60 g/dl, Smør 95 g/dl; Spinat has no weight per piece.
 */
public class ShoppingRulesTest extends ShoppingTestBase {

    @Before
    public void decimals() {
        fractions(false);
    }

    /**
     * The target quantity is computed before the update so the wait knows the new total; for
     * example, 0 + 12 waits for 12.
     */
    Recipe chooseId(int id, int portions) {
        Recipe recipe = RecipeTable.queryByIds(activity, new int[]{id}).get(0);
        int wanted = activity.getRecipeQuantity(id) + portions;
        activity.updateRecipeAmount(recipe, portions);
        waitFor(() -> activity.getRecipeQuantity(id) == wanted);
        return recipe;
    }

    /**
     * Matching on the name followed by " |" keeps "Hvetemel" from also matching a longer name that
     * begins with it.
     */
    List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        for (String row : rows(0)) if (row.startsWith(name + " |")) out.add(row);
        return out;
    }

    /**
     * Position of the first ingredient item with this name, ignoring case; the test fails when
     * there is none.
     */
    int at(String name) {
        for (int i = 0; i < list().getItemCount(); i++) {
            if (list().getItem(i) instanceof Ingredient && ((Ingredient) list().getItem(i)).getName().equalsIgnoreCase(name)) return i;
        }
        throw new AssertionError(name);
    }

    Ingredient item(String name) {
        return (Ingredient) list().getItem(at(name));
    }

    @Test
    public void summingMakesOneLineInTheBaseUnitAndTheRecipeButtonOffersItsRecipes() {
        chooseId(5, 1);
        chooseId(6, 6);
        chooseId(7, 16);
        shoppingList();
        order(R.id.mm_toolbar_shopping_list_sorting_by_shop_group, ListMode.BY_SHOP_GROUP);
        // Each recipe keeps its own Hvetemel line: 4 dl * 60 g = 240 g, 2 dl * 60 g * 6/12 = 60 g,
        // and 1 kg = 1000 g. sorted() compares strings, so "1000 g" comes before "240 g".
        assertEquals(Arrays.asList("Hvetemel | 1000 g", "Hvetemel | 240 g", "Hvetemel | 60 g"), sorted(lines("Hvetemel")));
        order(R.id.mm_toolbar_shopping_list_sorting_by_shop_group_summing, ListMode.BY_SHOP_GROUP_SUMMING);
        // 4 dl * 60 g + 2 dl * 60 g * 6/12 + 1 kg
        assertEquals(Arrays.asList("Hvetemel | 1300 g"), lines("Hvetemel"));
        // The line's recipe button adds a window, and the first ListView found among the window
        // manager's views is taken as the list of recipes it offers.
        row(at("Hvetemel")).findViewById(R.id.mm_shopping_list_item_recipeButton).performClick();
        ListView popup = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            popup = popup != null ? popup : listIn(window);
        }
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < popup.getCount(); i++) offered.add(popup.getItemAtPosition(i).toString());
        // The three recipes that make up the summed line, in alphabetical order.
        assertEquals(Arrays.asList("Grovbrød", "Kanelboller", "Sjokoladekake"), offered);
        // Drains earlier starts so that the one read next comes from the popup click; position 1
        // is Kanelboller, id 7.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        popup.performItemClick(null, 1, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(7, ((Recipe) shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("RECIPE")).getId());

        // Removing all 16 portions of recipe 7 leaves two recipes. A second portion of recipe 5
        // then gives 8 dl * 60 g = 480 g plus 60 g = 540 g, still from two recipes.
        activity.updateRecipeAmount(RecipeTable.queryByIds(activity, new int[]{7}).get(0), -16);
        waitFor(() -> list().getRecipeCount() == 2);
        chooseId(5, 1);
        shoppingList();
        assertEquals(Arrays.asList("Hvetemel | 540 g"), lines("Hvetemel"));
        assertEquals(2, list().getRecipeNames(item("Hvetemel")).size());
    }

    @Test
    public void aUnitThatCannotBeConvertedStaysOnItsOwnLine() {
        // Adds a line of 2 stk to recipe 6 before the recipes are chosen. The test expects it as
        // Spinat, which has no weight per piece, so it cannot be turned into grams.
        DatabaseManager.getDatabase(activity).execSQL("INSERT INTO mm_ingredient_in_recipe "
                + "(order_id, recipe_id, ingredient_id, unit, quantity, group_name) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{99, 6, 28, "stk", 2, ""});
        chooseId(4, 4);
        chooseId(6, 12);
        shoppingList();
        // 3 ss * 0.15 dl * 95 g + 200 g
        assertEquals(Arrays.asList("Smør | 242,75 g"), lines("Smør"));
        // The 2 stk line stays apart from the 200 g from recipe 4 and is not summed with it.
        assertEquals(Arrays.asList("Spinat | 2 stk", "Spinat | 200 g"), sorted(lines("Spinat")));
    }

    @Test
    public void aListByRecipeIsCompletedWhenTheIngredientsOfTheRecipesLeftAreTicked() {
        // Both recipes are chosen and the list is ordered by recipe before the cake is removed, so
        // the completion check runs on a by-recipe list that has lost one of its recipes.
        chooseId(5, 1);
        Recipe cake = chooseId(6, 12);
        shoppingList();
        order(R.id.mm_toolbar_shopping_list_sorting_by_recipe_asc, ListMode.BY_RECIPE_ASCENDING);
        activity.updateRecipeAmount(cake, -12);
        waitFor(() -> list().getRecipeCount() == 1);
        shoppingList();
        ShadowLog.clear();
        // Ticking every ingredient of the one remaining recipe must be enough to send the
        // completion event.
        for (int i = 0; i < list().getItemCount(); i++) {
            if (list().getItem(i) instanceof Ingredient) row(i).performClick();
        }
        assertTrue(completionSent());
    }

    @Test
    public void aDescendingOrSummingListComesBackFromRotationAsItWas() {
        Recipe bread = chooseId(5, 1);
        chooseId(6, 12);
        shoppingList();
        order(R.id.mm_toolbar_shopping_list_sorting_by_recipe_desc, ListMode.BY_RECIPE_DESCENDING);
        // recreate returns a new activity, so the field is reassigned and list() reads the new
        // manager; the descending mode must survive.
        activity = com.torsavo.miasmat.TestApp.recreate(activity);
        assertEquals(ListMode.BY_RECIPE_DESCENDING, list().getMode());
        chooseId(7, 16);
        shoppingList();
        // Recipe 7, added after recreate, falls into the descending order: Sjokoladekake,
        // Kanelboller, Grovbrød.
        assertEquals(Arrays.asList("Sjokoladekake", "Kanelboller", "Grovbrød"), rows(1));

        order(R.id.mm_toolbar_shopping_list_sorting_by_shop_group_summing, ListMode.BY_SHOP_GROUP_SUMMING);
        activity = com.torsavo.miasmat.TestApp.recreate(activity);
        // After the second recreate recipe 5 is removed. Hvetemel becomes 2 dl * 60 g = 120 g from
        // the cake plus 1000 g, one line of 1120 g from two recipes.
        activity.updateRecipeAmount(bread, -1);
        waitFor(() -> list().getRecipeCount() == 2);
        shoppingList();
        assertEquals(2, list().getRecipeNames(item("Hvetemel")).size());
        assertEquals(Arrays.asList("Hvetemel | 1120 g"), lines("Hvetemel"));
    }

    @Test
    public void theListStateSurvivesAParcel() {
        chooseId(5, 1);
        chooseId(6, 6);
        Bundle state = new Bundle();
        // The Bundle is flattened into a Parcel and read back from position 0. setClassLoader lets
        // the app's Parcelable classes be read from it.
        list().saveState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle back = Bundle.CREATOR.createFromParcel(parcel);
        back.setClassLoader(getClass().getClassLoader());
        // A fresh controller restores the state, and its recipe count, row count, Hvetemel amount
        // (within 1e-4, as a floating-point value) and every row's view type must match. at()
        // finds the position in the original list, so this relies on both lists having the same
        // order.
        ShoppingListActivityController restored = new ShoppingListActivityController(activity);
        restored.restoreState(back);
        assertEquals(2, restored.getRecipeCount());
        assertEquals(list().getItemCount(), restored.getItemCount());
        assertEquals(list().getIngredientAmount(item("Hvetemel")), restored.getIngredientAmount((Ingredient) restored.getItem(at("Hvetemel"))), 1e-4);
        for (int i = 0; i < list().getItemCount(); i++) {
            assertEquals(list().getItem(i).getViewType(), restored.getItem(i).getViewType());
        }
    }

    /**
     * Depth-first search for the first ListView in a view tree; it returns null when there is none
     * or when view is a leaf that is not a ListView.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A copy in natural String order (null comparator), so on-screen order does not matter; digits
     * compare as characters.
     */
    static List<String> sorted(List<String> rows) {
        List<String> out = new ArrayList<>(rows);
        out.sort(null);
        return out;
    }
}
