/*
 * Tests the recipe screen and the ingredient screen reached from a recipe card on the main screen.
 * openCard taps a card's name, takes the RecipeActivity start from the main screen's started
 * activities, builds that activity with its intent and waits for the ingredient rows, setting
 * request, screen and recipe for the test. Because the two screens are separate activities,
 * returnToMain hands the recipe screen's result back to the main screen by hand, after which
 * openCard can be called again to replace screen. Expected values come from RecipeTable,
 * AllergenTable and a raw query on the database, and are compared with the texts, tints and layout
 * the screens show.
 */
package com.torsavo.miasmat.recipe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.IngredientActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.database.AllergenTable;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.util.TextFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The recipe screen and the ingredient screen, opened from a recipe card. */
@RunWith(RobolectricTestRunner.class)
public class RecipeScreenTest {

    private MiasMatActivity main;
    /**
     * The intent that started the current recipe screen; returnToMain passes it to receiveResult
     * so the main screen can match the result to its request.
     */
    private Intent request;
    private RecipeActivity screen;
    /**
     * The recipe carried in the request's "RECIPE" extra.
     */
    private Recipe recipe;

    @Before
    public void start() {
        main = TestApp.startMainScreen();
        waitFor(() -> main.getRecipeSource().getRecipeCount() > 0);
    }

    static void waitFor(BooleanSupplier condition) {
        // Waits up to 5000, half the limit the main screen tests use.
        assertTrue(TestApp.waitUntil(() -> condition.getAsBoolean(), 5000));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Taps the name on the card of list index i and builds the recipe screen it starts. */
    private void openCard(int i) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mm_filtered_recipes_recyclerview);
        // Scrolling first lets the holder at position i + 1 be laid out;
        // findViewHolderForAdapterPosition gives null for positions that are not.
        list.scrollToPosition(i + 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(i + 1).itemView.findViewById(R.id.mm_recipe_item_recipe_name).performClick();
        // skips what the start left behind (LoadingAppActivity may start the main screen twice)
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(TestApp.waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && next[0].intent.getComponent().getClassName().equals(RecipeActivity.class.getName()), 5000));
        ShadowActivity.IntentForResult started = next[0];
        // The main screen starts the recipe screen for a result with request code 3.
        assertEquals(3, started.requestCode);
        request = started.intent;
        screen = Robolectric.buildActivity(RecipeActivity.class, request).setup().get();
        recipe = request.getParcelableExtra("RECIPE");
        // The ingredient rows appear only after loading, so the screen is not ready until the list
        // has children.
        waitFor(() -> ingredientList().getChildCount() > 0);
    }

    private void openRecipeWithId(int id) {
        // Searches the listed recipes by id because a recipe's list index is not known in advance;
        // fails if the id is not listed.
        for (int i = 0; i < main.getRecipeSource().getRecipeCount(); i++) {
            if (main.getRecipeSource().getRecipe(i).getId() == id) {
                openCard(i);
                return;
            }
        }
        fail("recipe " + id + " not listed");
    }

    private LinearLayout ingredientList() {
        return (LinearLayout) screen.findViewById(R.id.mm_recipe_ingredients_list);
    }

    /** The amount texts of the ingredient rows, in order. */
    private ArrayList<String> amounts() {
        ArrayList<String> result = new ArrayList<>();
        LinearLayout list = ingredientList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without an amount view, such as group headers, are skipped, so the result has
            // one entry per ingredient row.
            if (row.findViewById(R.id.mm_recipe_ingredients_item_amount) != null) {
                result.add(text(row, R.id.mm_recipe_ingredients_item_amount));
            }
        }
        return result;
    }

    private void clickMenu(int id) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        // The screen must report the item as handled.
        assertTrue(screen.onOptionsItemSelected(item));
    }

    /** Hands the recipe screen's result back to the main screen, as Android would. */
    private void returnToMain() {
        ShadowActivity shadow = shadowOf(screen);
        // The recipe screen must already have finished (back or a menu item) before its result
        // code and intent are delivered.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recipeScreenShowsImageNameHelpTextAndTabs() {
        openCard(0);
        assertEquals(recipe.getName(), text(screen, R.id.mm_recipe_activity_name));
        String help = recipe.getPortionsHelpText();
        TextView helpView = (TextView) screen.findViewById(R.id.mm_recipe_activity_portions_help_text);
        // A help text that is null or the string "null" hides the view; any other text is shown as
        // is.
        if (help == null || help.equals("null")) {
            assertEquals(View.GONE, helpView.getVisibility());
        } else {
            assertEquals(help, helpView.getText().toString());
        }
        assertNotNull(((ImageView) screen.findViewById(R.id.mm_recipe_activity_image)).getDrawable());
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        // The app bar height is the screen width divided by 1.5 and truncated, e.g. a width of 320
        // gives 213.
        assertEquals((int) (width / 1.5f), screen.findViewById(R.id.mm_recipe_activity_appbarlayout).getLayoutParams().height);

        TabLayout tabs = (TabLayout) screen.findViewById(R.id.mm_recipe_activity_tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Ingredienser", tabs.getTabAt(0).getText().toString());
        assertEquals("Beskrivelse", tabs.getTabAt(1).getText().toString());
        // the description page shows the description column, the ingredients page the recipe's lines
        assertEquals(recipe.getDescription(), text(screen, R.id.mm_recipe_description_fragment_description));
        IngredientsInRecipe ingredients = RecipeTable.queryIngredients(screen, recipe.getId());
        // One amount row for each ingredient of the recipe.
        assertEquals(ingredients.getIngredientCount(), amounts().size());
    }

    @Test
    public void plusMinusChangePortionsAmountsAndShoppingListOnBack() {
        openCard(0);
        assertEquals(0, main.getRecipeQuantity(recipe.getId()));
        IngredientsInRecipe ingredients = RecipeTable.queryIngredients(screen, recipe.getId());
        Ingredient first = ingredients.getIngredient(0);
        // at 0 portions the recipe's own amounts show
        assertTrue(amounts().get(0).startsWith(TextFormatter.formatFraction(first.getQuantity()) + " "));

        View minus = screen.findViewById(R.id.mm_recipe_item_minus_button);
        minus.performClick();
        assertEquals("0", text(screen, R.id.mm_recipe_item_count)); // never below 0

        View plus = screen.findViewById(R.id.mm_recipe_item_plus_button);
        plus.performClick();
        // The unit label is singular at one portion.
        assertEquals("porsjon", text(screen, R.id.mm_recipe_item_unit));
        plus.performClick();
        plus.performClick();
        minus.performClick();
        // Counts go 0, 1, 2, 3, then back to 2, with the plural unit label.
        assertEquals("2", text(screen, R.id.mm_recipe_item_count));
        assertEquals("porsjoner", text(screen, R.id.mm_recipe_item_unit));
        // Amounts scale as portions times quantity over the recipe's portions, e.g. 3 dl for 4
        // portions shows 1.5 dl at 2 portions.
        float scaled = 2 * first.getQuantity() / first.getPortions();
        assertEquals(TextFormatter.formatFraction(scaled) + " " + first.getUnit(), amounts().get(0));

        // Leaving with back carries the chosen portions to the main screen's shopping list.
        screen.onBackPressed();
        returnToMain();
        waitFor(() -> main.getRecipeQuantity(recipe.getId()) == 2);
    }

    @Test
    public void cartItemReturnsToTheShoppingTabWithThePortions() {
        openCard(0);
        screen.findViewById(R.id.mm_recipe_item_plus_button).performClick();
        clickMenu(R.id.mm_toolbar_recipe_activity_shopping_list);
        // The cart item adds a true "sholis" extra to the result, which makes the main screen show
        // its shopping page, page 1.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("sholis", false));
        returnToMain();
        waitFor(() -> main.getRecipeQuantity(recipe.getId()) == 1);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.miasmat_pager)).getCurrentItem());
    }

    @Test
    public void heartTogglesFavouriteAndTheListShowsItOnReturn() {
        openCard(0);
        clickMenu(R.id.mm_toolbar_recipe_activity_favorite);
        waitFor(() -> !RecipeTable.queryFavorites(screen).isEmpty());
        assertEquals(recipe.getId(), RecipeTable.queryFavorites(screen).get(0).getId());
        // A favourite's heart layer is tinted with the warn colour through an SRC_IN filter.
        waitFor(() -> favoriteTint(R.color.mm_color_warn));

        screen.onBackPressed();
        returnToMain();
        // After the result is handed back, the main screen's list marks the recipe as a favourite.
        assertTrue(main.getRecipeSource().getRecipe(0).isFavorite());

        // and off again
        openCard(0);
        // A freshly opened screen shows the favourite tint without waiting.
        assertTrue(favoriteTint(R.color.mm_color_warn));
        clickMenu(R.id.mm_toolbar_recipe_activity_favorite);
        waitFor(() -> RecipeTable.queryFavorites(screen).isEmpty() && favoriteTint(R.color.mm_color_dark_gray));
    }

    private boolean favoriteTint(int colorRes) {
        LayerDrawable icon = (LayerDrawable) shadowOf(screen).getOptionsMenu()
                .findItem(R.id.mm_toolbar_recipe_activity_favorite).getIcon();
        // Builds a filter with the expected colour and mode and compares it with the one on the
        // heart layer.
        return new PorterDuffColorFilter(ContextCompat.getColor(screen, colorRes), PorterDuff.Mode.SRC_IN)
                .equals(icon.findDrawableByLayerId(R.id.mm_favorite_icon).getColorFilter());
    }

    @Test
    public void ingredientInfoOpensTheIngredientScreen() {
        openCard(0);
        IngredientsInRecipe ingredients = RecipeTable.queryIngredients(screen, recipe.getId());
        // The loop opens the ingredient screen for at most one ingredient with allergens and one
        // without; further ingredients of a kind already seen are skipped.
        boolean sawAllergens = false, sawNone = false;
        for (int i = 0; i < ingredients.getIngredientCount(); i++) {
            Ingredient ingredient = ingredients.getIngredient(i);
            String[] allergens = AllergenTable.getAllergenNamesForIngredient(screen, ingredient.getIngredientId());
            // A null allergen array means the ingredient has no allergens.
            if (allergens == null ? sawNone : sawAllergens) {
                continue;
            }
            View info = findRow(ingredient.getName()).findViewById(R.id.mm_recipe_ingredients_item_info);
            info.performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(IngredientActivity.class.getName(), started.getComponent().getClassName());
            IngredientActivity ingredientScreen = Robolectric.buildActivity(IngredientActivity.class, started).setup().get();
            // The allergen and shop group texts fill in after loading, so both must be non-empty
            // before checking.
            waitFor(() -> text(ingredientScreen, R.id.mm_ingredient_fragment_allergens).length() > 0
                    && text(ingredientScreen, R.id.mm_ingredient_fragment_shop_group).length() > 0);

            assertEquals(TextFormatter.capitalize(ingredient.getName()), text(ingredientScreen, R.id.mm_ingredient_fragment_name));
            assertNotNull(((ImageView) ingredientScreen.findViewById(R.id.mm_ingredient_fragment_vegetarian)).getDrawable());
            assertNotNull(((ImageView) ingredientScreen.findViewById(R.id.mm_ingredient_fragment_vegan)).getDrawable());
                assertEquals(shopGroupName(ingredient), text(ingredientScreen, R.id.mm_ingredient_fragment_shop_group));
            String description = ingredient.getDescription();
            // A description that is null, empty or the string "null" hides the whole description
            // layout.
            if (description == null || description.isEmpty() || description.equals("null")) {
                assertEquals(View.GONE, ingredientScreen.findViewById(R.id.mm_ingredient_fragment_description_layout).getVisibility());
            } else {
                assertEquals(description, text(ingredientScreen, R.id.mm_ingredient_fragment_description));
            }
            if (allergens == null) {
                // No allergens shows "Ingen allergener"; otherwise the allergen names are joined
                // with ", ".
                assertEquals("Ingen allergener", text(ingredientScreen, R.id.mm_ingredient_fragment_allergens));
                sawNone = true;
            } else {
                assertEquals(android.text.TextUtils.join(", ", allergens), text(ingredientScreen, R.id.mm_ingredient_fragment_allergens));
                sawAllergens = true;
            }
        }
        // Requires recipe 0 to have at least one ingredient of each kind.
        assertTrue(sawNone && sawAllergens);
    }

    @Test
    public void ingredientScreenKeepsOneFragmentOnRotationAndMayCloseBeforeItsTasksEnd() {
        openCard(0);
        IngredientsInRecipe ingredients = RecipeTable.queryIngredients(screen, recipe.getId());
        Ingredient plain = null;
        // Stops at the first ingredient of recipe 0 without allergens, which the test requires to
        // exist.
        for (int i = 0; plain == null; i++) {
            if (AllergenTable.getAllergenNamesForIngredient(screen, ingredients.getIngredient(i).getIngredientId()) == null) {
                plain = ingredients.getIngredient(i);
            }
        }
        findRow(plain.getName()).findViewById(R.id.mm_recipe_ingredients_item_info).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        // recreate rebuilds the activity as a rotation would; exactly one fragment means
        // recreation does not add a second copy.
        ActivityController<IngredientActivity> rotated = Robolectric.buildActivity(IngredientActivity.class, started).setup().recreate();
        assertEquals(1, rotated.get().getSupportFragmentManager().getFragments().size());

        // the user leaves before the allergen task ends: its answer comes to a closed screen
        ArrayList<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so it can be run only after this second
        // ingredient screen is destroyed. The test passes if delivering the answers to the closed
        // screen throws nothing.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Robolectric.buildActivity(IngredientActivity.class, started).setup().pause().stop().destroy();
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shopGroupName(Ingredient ingredient) {
        // Joins the ingredient to its shop group to get the group name the screen should show; the
        // ingredient is expected to have a row, and the cursor is closed before returning.
        android.database.Cursor c = DatabaseManager.getDatabase(screen).rawQuery("SELECT g.shop_group_name FROM mm_ingredients AS i"
                + " INNER JOIN mm_shop_groups AS g ON g._id = i.group_id WHERE i._id = ?",
                new String[] {Integer.toString(ingredient.getIngredientId())});
        c.moveToFirst();
        String name = c.getString(0);
        c.close();
        return name;
    }

    private View findRow(String name) {
        LinearLayout list = ingredientList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the exact name text and skips rows without a name view, such as group
            // headers.
            if (row.findViewById(R.id.mm_recipe_ingredients_item_name) != null
                    && text(row, R.id.mm_recipe_ingredients_item_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void leftHandedSettingMovesThePortionControlsLeft() {
        openCard(0);
        View controls = screen.findViewById(R.id.mm_recipe_item_selection_container);
        // By default the portion controls sit on the right.
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) controls.getLayoutParams()).gravity);
        screen.onBackPressed();
        returnToMain();

        // commit writes the setting before the screen is reopened, so the new recipe screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.mm_preferences_left_handed_layout_key), true).commit();
        openCard(0);
        controls = screen.findViewById(R.id.mm_recipe_item_selection_container);
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) controls.getLayoutParams()).gravity);
    }

    @Test
    public void groupedRecipeShowsIngredientsUnderTheirGroups() {
        int groupedId = -1;
        // Takes the first listed recipe whose ingredients are grouped.
        for (int i = 0; i < main.getRecipeSource().getRecipeCount() && groupedId < 0; i++) {
            int id = main.getRecipeSource().getRecipe(i).getId();
            IngredientsInRecipe in = RecipeTable.queryIngredients(main, id);
            if (in != null && in.isGrouped()) {
                groupedId = id;
            }
        }
        assertTrue("the bundled data has a grouped recipe", groupedId >= 0);
        openRecipeWithId(groupedId);
        IngredientsInRecipe ingredients = RecipeTable.queryIngredients(screen, groupedId);
        // expected rows: each named group's header, then the names of its ingredients
        ArrayList<String> expected = new ArrayList<>();
        // For each group: its "# name" header, unless the name is empty, then the ingredients that
        // match it; e.g. groups "" and "A" give the ungrouped ingredients, then "# A", then A's
        // ingredients.
        for (String group : ingredients.getGroups()) {
            if (!group.isEmpty()) {
                expected.add("# " + group);
            }
            for (int i = 0; i < ingredients.getIngredientCount(); i++) {
                if (ingredients.matchesGroupName(i, group)) {
                    expected.add(ingredients.getIngredient(i).getName());
                }
            }
        }
        ArrayList<String> shown = new ArrayList<>();
        LinearLayout list = ingredientList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows are TextViews with the group name id and get the same "# " prefix as the
            // expected list.
            shown.add(row.getId() == R.id.mm_recipe_ingredients_group_name
                    ? "# " + ((TextView) row).getText() : text(row, R.id.mm_recipe_ingredients_item_name));
        }
        assertEquals(expected, shown);
        // The recipe must show more than one group.
        assertTrue(ingredients.getGroups().length > 1);
    }
}
