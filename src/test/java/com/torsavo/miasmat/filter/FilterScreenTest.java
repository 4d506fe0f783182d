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
import java.util.function.BooleanSupplier;

import io.apptik.widget.MultiSlider;

/**
 * The filter screen (issue 4): from the main screen's search item through FilterRecipesActivity
 * and back to the list it leaves ("Ditt søk").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FilterScreenTest {

    private MiasMatActivity main;
    private ActivityController<FilterRecipesActivity> controller;
    private FilterRecipesActivity filter;
    private List<String> all;

    @Before
    public void start() {
        main = TestApp.startMainScreen();
        waitFor(() -> main.getRecipeSource().getRecipeCount() > 0);
        all = names();
    }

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
        for (int i = 0; i < source.getRecipeCount(); i++) {
            names.add(source.getRecipe(i).getName());
        }
        return names;
    }

    /** Taps the toolbar's search item and builds the filter screen from the intent it started. */
    private void openFilter() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.mm_main_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.mm_toolbar_filtered_recipes_search, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        controller = Robolectric.buildActivity(FilterRecipesActivity.class, started.intent).setup();
        filter = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the filter screen's result back to the main screen and waits for its list. */
    private List<String> returnResult() {
        Intent result = shadowOf(filter).getResultIntent();
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(new Intent(main, FilterRecipesActivity.class), shadowOf(filter).getResultCode(), result);
        TestApp.settle();
        return names();
    }

    private List<String> search() {
        filter.findViewById(R.id.mm_filter_recipes_fragment_button_ok).performClick();
        assertTrue(filter.isFinishing());
        List<String> found = returnResult();
        assertTrue(main.getFilteredRecipesFragment().getQuickReturnFragment().isSearchResultSelected());
        return found;
    }

    private MultiSlider slider() {
        return (MultiSlider) filter.findViewById(R.id.mm_filter_recipes_fragment_time_seeker);
    }

    private String timeLabel() {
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
            if (spinner.getItemAtPosition(i).equals(difficulty)) {
                spinner.setSelection(i);
                return;
            }
        }
        fail("no difficulty " + difficulty);
    }

    @Test
    public void searchTextListsTheRecipesThatMatch() {
        openFilter();
        ((EditText) filter.findViewById(R.id.mm_filter_recipes_fragment_search_text)).setText("laks");
        assertEquals(Arrays.asList("Ovnsbakt laks med brokkoli"), search());
    }
}
