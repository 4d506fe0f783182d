/*
 * Drives the filter screen as a user would. Each round opens FilterRecipesActivity from the main
 * screen's toolbar and changes its widgets. It then presses OK, cancel, back or up, hands the
 * activity's result back to the main screen by hand, and reads the main screen's RecipeSource.
 * openFilter must run before any widget helper, since they all look up views in the current filter
 * activity; returnResult destroys that activity, so each round reopens it. Results are compared as
 * sorted sets where order is not asserted, and as lists for a single recipe or the unchanged full
 * list. The tall h1200dp screen lets more category and allergen rows exist as laid-out children
 * for the row helpers to find.
 */
package com.torsavo.miasmat.filter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.FilterRecipesActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.RecipeSource;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;
import com.torsavo.miasmat.database.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import io.apptik.widget.MultiSlider;

/**
 * The filter screen: from the main screen's search item through FilterRecipesActivity
 * and back to the list it leaves ("Ditt søk").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FilterScreenTest {

    /**
     * Built once per test and kept across every filter round trip.
     */
    private MiasMatActivity main;
    /**
     * Controller of the filter activity opened last. returnResult drives it to destroy, and
     * recreate replaces the activity it holds.
     */
    private ActivityController<FilterRecipesActivity> controller;
    private FilterRecipesActivity filter;
    /**
     * The main list's names before any filter, in list order. Used to check that cancel, back, up
     * and an emptied filter leave or restore that exact list.
     */
    private List<String> all;

    @Before
    public void start() {
        main = TestApp.startMainScreen();
        // The list is read only once it holds at least one recipe, so the first names are not an
        // empty list.
        waitFor(() -> main.getRecipeSource().getRecipeCount() > 0);
        all = names();
    }

    /**
     * Polls up to 300 times, running the main looper and sleeping 10 ms between checks, which
     * waits roughly 3 s of real time plus looper work. A last idle and the assertion then fail the
     * test if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private List<String> names() {
        RecipeSource source = main.getRecipeSource();
        List<String> names = new ArrayList<>();
        // Reads the names through the main screen's RecipeSource in its index order.
        for (int i = 0; i < source.getRecipeCount(); i++) {
            names.add(source.getRecipe(i).getName());
        }
        return names;
    }

    /** Taps the toolbar's search item and builds the filter screen from the intent it started. */
    private void openFilter() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.mm_main_toolbar);
        // performIdentifierAction returns true only when the menu item was handled. The activity
        // that item starts is only recorded by Robolectric, not run.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.mm_toolbar_filtered_recipes_search, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The main screen asks for the filter with request code 2.
        assertEquals(2, started.requestCode);
        // setup takes the activity through create, start, post-create, resume and visible, so its
        // views exist once get returns.
        controller = Robolectric.buildActivity(FilterRecipesActivity.class, started.intent).setup();
        filter = controller.get();
        // Work posted while the screen was being built runs here, before any test reads the
        // widgets.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the filter screen's result back to the main screen and waits for its list. */
    private List<String> returnResult() {
        Intent result = shadowOf(filter).getResultIntent();
        // The filter screen is torn down before the result is delivered. Its shadow still holds
        // the result code and intent afterwards.
        controller.pause().stop().destroy();
        // Robolectric matches the result to the earlier request by the target class of the intent,
        // so a new intent for FilterRecipesActivity reaches the request made with code 2.
        shadowOf(main).receiveResult(new Intent(main, FilterRecipesActivity.class), shadowOf(filter).getResultCode(), result);
        // About half a second, so the work the result starts can finish before the list is read.
        TestApp.settle();
        return names();
    }

    private List<String> search() {
        filter.findViewById(R.id.mm_filter_recipes_fragment_button_ok).performClick();
        assertTrue(filter.isFinishing());
        List<String> found = returnResult();
        // After a search the main screen's quick-return fragment marks the search result as
        // selected. The up-button case asserts the opposite.
        assertTrue(main.getFilteredRecipesFragment().getQuickReturnFragment().isSearchResultSelected());
        return found;
    }

    private MultiSlider slider() {
        return (MultiSlider) filter.findViewById(R.id.mm_filter_recipes_fragment_time_seeker);
    }

    private String timeLabel() {
        // The text beside the time slider that names the chosen range.
        return ((TextView) filter.findViewById(R.id.mm_filter_recipes_fragment_time_shower)).getText().toString();
    }

    private CheckBox box(int id) {
        return (CheckBox) filter.findViewById(id);
    }

    private ExpandableListView categories() {
        return (ExpandableListView) filter.findViewById(R.id.mm_filter_recipes_fragment_categories_expandablelistview);
    }

    private void selectDifficulty(String difficulty) {
        Spinner spinner = (Spinner) filter.findViewById(R.id.mm_filter_recipes_fragment_difficulty_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches by item equality, so the spinner's items must be the strings themselves. An
            // unknown difficulty fails the test rather than leaving the old selection.
            if (spinner.getItemAtPosition(i).equals(difficulty)) {
                spinner.setSelection(i);
                return;
            }
        }
        fail("no difficulty " + difficulty);
    }

    /** The row (group or subcategory) of the categories tab whose label reads name. */
    private View categoryRow(String name) {
        ExpandableListView list = categories();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Expanding every group turns subcategory rows into children of the list. Layout then
            // runs so those rows exist before they are scanned.
            list.expandGroup(g);
        }
        layout();
        // Only rows that are currently laid out are children, so a row below the screen's height
        // would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.mm_filter_recipes_fragment_categories_group_label);
            // Group rows carry the group label and subcategory rows the item label, so the group
            // id is tried first.
            if (label == null) {
                label = (TextView) row.findViewById(R.id.mm_filter_recipes_fragment_categories_item_label);
            }
            if (label.getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no category row " + name);
    }

    private CheckBox categoryBox(String name) {
        View row = categoryRow(name);
        View box = row.findViewById(R.id.mm_filter_recipes_fragment_categories_group_checkbox);
        // The checkbox uses the same split: the group box first, else the item box.
        return (CheckBox) (box != null ? box : row.findViewById(R.id.mm_filter_recipes_fragment_categories_item_checkbox));
    }

    private CheckBox allergenBox(String name) {
        RecyclerView list = (RecyclerView) filter.findViewById(R.id.mm_filter_recipes_fragment_allergens_recyclerview);
        // Like the category rows, only allergens that are laid-out children can be found.
        layout();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.mm_checkbox);
            if (box.getText().toString().equals(name)) {
                return box;
            }
        }
        throw new AssertionError("no allergen row " + name);
    }

    private void layout() {
        // Advances the main looper's clock by 50 ms and runs any tasks that fall due, which lets
        // pending layout run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    @Test
    public void searchTextListsTheRecipesThatMatch() {
        openFilter();
        ((EditText) filter.findViewById(R.id.mm_filter_recipes_fragment_search_text)).setText("laks");
        // The text alone narrows the default selection to one recipe.
        assertEquals(Arrays.asList("Ovnsbakt laks med brokkoli"), search());

        // the text narrows what the other criteria found: no vegan recipe has laks
        openFilter();
        // The reopened screen still holds "laks", as the next-visit test shows. Ticking vegan
        // therefore combines with the text and finds nothing.
        box(R.id.mm_filter_recipes_fragment_vegan).performClick();
        assertEquals(Arrays.asList(), search());
    }

    @Test
    public void timeSliderLabelsTheRangeAndLimitsTheCookingTime() {
        openFilter();
        // Both thumbs start at their ends. Traced below: 0 and 30 read "0–30 min", equal thumbs
        // read one value, and an upper thumb at 120 gives an open "30+ min" even when both sit at
        // 120.
        assertEquals("Alle", timeLabel());
        slider().getThumb(1).setValue(30);
        assertEquals("0–30 min", timeLabel());
        slider().getThumb(0).setValue(30);
        assertEquals("30 min", timeLabel());
        slider().getThumb(1).setValue(120);
        assertEquals("30+ min", timeLabel());
        slider().getThumb(0).setValue(120);
        assertEquals("120+ min", timeLabel());
        slider().getThumb(0).setValue(40);
        slider().getThumb(1).setValue(60);
        assertEquals("40–60 min", timeLabel());
        slider().getThumb(0).setValue(0);
        slider().getThumb(1).setValue(30);
        // 0–30 through the screen finds the same three recipes as the query-level test.
        assertEquals(set("Kyllinggryte med ris", "Ovnsbakt laks med brokkoli", "Linsesuppe"), new TreeSet<>(search()));
    }

    @Test
    public void difficultySpinnerOffersAllAndTheDatabasesDifficulties() {
        openFilter();
        Spinner spinner = (Spinner) filter.findViewById(R.id.mm_filter_recipes_fragment_difficulty_spinner);
        assertEquals("Alle", spinner.getSelectedItem());
        // "Alle" plus three difficulties: Lett, Middels and Krevende all occur in these tests.
        assertEquals(4, spinner.getCount());
        selectDifficulty("Krevende");
        assertEquals(Arrays.asList("Kanelboller"), search());
    }

    @Test
    public void vegetarianOnlyVeganOnlyAndBoth() {
        openFilter();
        box(R.id.mm_filter_recipes_fragment_vegetarian).performClick();
        assertEquals(set("Linsesuppe", "Grønnsakslasagne", "Grovbrød", "Sjokoladekake", "Kanelboller"),
                new TreeSet<>(search()));

        openFilter();
        // The reopened screen still has vegetarian ticked, so this click unticks it. Only vegan is
        // then set, which finds the same two recipes as both together.
        box(R.id.mm_filter_recipes_fragment_vegetarian).performClick();
        box(R.id.mm_filter_recipes_fragment_vegan).performClick();
        assertEquals(set("Linsesuppe", "Grovbrød"), new TreeSet<>(search()));

        openFilter();
        box(R.id.mm_filter_recipes_fragment_vegetarian).performClick();
        // The third visit ticks vegetarian again beside the kept vegan tick, so both are on.
        assertTrue(box(R.id.mm_filter_recipes_fragment_vegan).isChecked());
        assertEquals(set("Linsesuppe", "Grovbrød"), new TreeSet<>(search()));
    }

    @Test
    public void categoryGroupBoxClearsItsSubcategoriesAndASubcategoryBoxOrRowTogglesIt() {
        openFilter();
        // All categories start ticked. Unticking the Bakst group also unticks Brød and Kaker, and
        // the search drops its three recipes.
        assertTrue(categoryBox("Bakst").isChecked());
        categoryBox("Bakst").performClick();
        assertFalse(categoryBox("Bakst").isChecked());
        assertFalse(categoryBox("Brød").isChecked());
        assertFalse(categoryBox("Kaker").isChecked());
        assertEquals(set("Kyllinggryte med ris", "Ovnsbakt laks med brokkoli", "Linsesuppe", "Grønnsakslasagne"),
                new TreeSet<>(search()));

        openFilter();
        // Bakst's unticked state is kept on the next visit, so Kaker starts unticked and this
        // click ticks only it.
        assertFalse(categoryBox("Kaker").isChecked());
        categoryBox("Kaker").performClick();
        View meat = categoryRow("Kjøtt");
        ExpandableListView list = categories();
        // A click on the row itself, not its box, toggles Kjøtt. With one subcategory off, the
        // Middag group box shows unticked, yet its other subcategories stay in the search and
        // Kyllinggryte med ris alone leaves.
        list.performItemClick(meat, list.getPositionForView(meat), 0);
        assertFalse(categoryBox("Kjøtt").isChecked());
        assertFalse(categoryBox("Middag").isChecked());
        assertEquals(set("Ovnsbakt laks med brokkoli", "Linsesuppe", "Grønnsakslasagne", "Sjokoladekake", "Kanelboller"),
                new TreeSet<>(search()));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void inLandscapeThePagesKeepTheirHeight() {
        openFilter();
        layout();
        View pager = filter.findViewById(R.id.mm_filter_recipes_fragment_viewpager);
        // At least 150 dp of pager on this short landscape screen, converted to pixels through the
        // display density.
        assertTrue(pager.getHeight() >= 150 * filter.getResources().getDisplayMetrics().density);
        allergenBox("Melk").performClick();
        // Ticking Melk in landscape gives the same result as the portrait test below.
        assertEquals(set("Ovnsbakt laks med brokkoli", "Linsesuppe", "Grovbrød"), new TreeSet<>(search()));
    }

    @Test
    public void tickedAllergensAreLeftOut() {
        openFilter();
        allergenBox("Melk").performClick();
        assertEquals(set("Ovnsbakt laks med brokkoli", "Linsesuppe", "Grovbrød"), new TreeSet<>(search()));
    }

    @Test
    public void emptyFilterResetsAndCancelBackAndUpLeaveTheList() {
        openFilter();
        box(R.id.mm_filter_recipes_fragment_vegan).performClick();
        // Cancel leaves the main list as it was.
        filter.findViewById(R.id.mm_filter_recipes_fragment_button_cancel).performClick();
        assertEquals(all, returnResult());

        openFilter();
        // The list was not changed, yet the next visit still shows the vegan tick: the screen
        // keeps its state when cancelled.
        assertTrue(box(R.id.mm_filter_recipes_fragment_vegan).isChecked());
        filter.onBackPressed();
        assertEquals(all, returnResult());

        openFilter();
        // The up button also finishes the screen without applying it, and no search result is
        // marked selected.
        shadowOf(filter).clickMenuItem(android.R.id.home);
        assertTrue(filter.isFinishing());
        assertEquals(all, returnResult());
        assertFalse(main.getFilteredRecipesFragment().getQuickReturnFragment().isSearchResultSelected());

        openFilter();
        ((EditText) filter.findViewById(R.id.mm_filter_recipes_fragment_search_text)).setText("laks");
        slider().getThumb(0).setValue(60);
        selectDifficulty("Lett");
        box(R.id.mm_filter_recipes_fragment_vegetarian).performClick();
        categoryBox("Middag").performClick();
        allergenBox("Gluten").performClick();
        Toolbar toolbar = (Toolbar) filter.findViewById(R.id.mm_main_toolbar);
        // After every kind of criterion is set, the empty-filter item resets them all. Text
        // clears, time reads "Alle", both diets are off, categories are ticked again and allergens
        // unticked.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.mm_filter_recipes_activity_empty_filter, 0));
        assertEquals("", ((EditText) filter.findViewById(R.id.mm_filter_recipes_fragment_search_text)).getText().toString());
        assertEquals("Alle", timeLabel());
        assertFalse(box(R.id.mm_filter_recipes_fragment_vegetarian).isChecked());
        assertFalse(box(R.id.mm_filter_recipes_fragment_vegan).isChecked());
        assertTrue(categoryBox("Middag").isChecked());
        assertFalse(allergenBox("Gluten").isChecked());
        // The reset search returns every recipe, compared as a set, not in the unfiltered list's
        // order.
        assertEquals(set(all.toArray(new String[0])), new TreeSet<>(search()));
    }

    @Test
    public void theFilterIsShownAgainOnTheNextVisitAndSurvivesRotation() {
        openFilter();
        ((EditText) filter.findViewById(R.id.mm_filter_recipes_fragment_search_text)).setText("suppe");
        slider().getThumb(0).setValue(30);
        selectDifficulty("Lett");
        box(R.id.mm_filter_recipes_fragment_vegetarian).performClick();
        categoryBox("Bakst").performClick();
        allergenBox("Egg").performClick();
        // The text "suppe", time from 30, Lett, vegetarian, no Bakst and no Egg leave Linsesuppe.
        assertEquals(Arrays.asList("Linsesuppe"), search());

        openFilter();
        // The first pass checks the kept filter on the new visit. The second checks it again after
        // recreate has rebuilt the activity as a rotation does.
        for (int turn = 0; turn < 2; turn++) {
            assertEquals("suppe", ((EditText) filter.findViewById(R.id.mm_filter_recipes_fragment_search_text)).getText().toString());
            assertEquals("30+ min", timeLabel());
            assertEquals("Lett", ((Spinner) filter.findViewById(R.id.mm_filter_recipes_fragment_difficulty_spinner)).getSelectedItem());
            assertTrue(box(R.id.mm_filter_recipes_fragment_vegetarian).isChecked());
            assertFalse(categoryBox("Bakst").isChecked());
            assertTrue(categoryBox("Middag").isChecked());
            assertTrue(allergenBox("Egg").isChecked());
            controller.recreate();
            // recreate replaces the activity, so the field is updated before the next pass reads
            // widgets.
            filter = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Linsesuppe"), search());

        // without the recipes category the saved selection meets an empty category page
        DatabaseManager.getDatabase(main).execSQL("UPDATE wp_terms SET name = ? WHERE name = ?", new Object[]{"x", "Oppskrifter"});
        CategoryRepository.load(main);
        openFilter();
        // The saved selection still names Middag, yet opening succeeds and the category page shows
        // zero groups.
        assertEquals(0, categories().getExpandableListAdapter().getGroupCount());
    }
}
