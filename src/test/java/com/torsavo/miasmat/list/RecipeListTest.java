/*
 * Robolectric tests that drive the real main screen and its recipe list. They cover a card's
 * contents, the plus and minus portion buttons, the favourite heart, the empty-list message of
 * each filter and the sort menu with its accent. They also cover the quick-return category
 * spinners and text search, and the quick-return header hiding and returning on scroll. Each test
 * starts a fresh MiasMatActivity and waits until recipes have loaded. Recipe index i sits at
 * adapter position i + 1 because row 0 is a spacer. Database work and list reloads finish later,
 * so the tests either idle the main looper or poll with waitFor.
 */
package com.torsavo.miasmat.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.activities.RecipeActivity;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.RecipeSource;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.glide.PlaceholderResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The recipe list on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {

    /**
     * Set anew before each test by start.
     */
    private MiasMatActivity activity;
    /**
     * The recycler view of the filtered recipe list on that main screen.
     */
    private RecyclerView list;

    @Before
    public void start() {
        // selections are reported after layout as on a device, not at once inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The main screen is started after the property is set, so its spinners already report
        // selections the real way.
        activity = TestApp.startMainScreen();
        list = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        // The tests read getRecipe(0) and getRecipe(1) at once, so they need the recipes loaded
        // first.
        waitFor(() -> activity.getRecipeSource().getRecipeCount() > 0);
    }

    @After
    public void stop() {
        // Cleared so the setting does not carry over into other tests run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Fails the test unless TestApp.waitUntil reports the condition met within 5000 ms.
     */
    static void waitFor(Callable<Boolean> condition) {
        assertTrue(TestApp.waitUntil(condition, 5000));
    }

    /** The card of recipe index i (row 0 is the quick-return spacer). */
    private View card(int i) {
        // Pending layout must run first; otherwise findViewHolderForAdapterPosition can return
        // null and itemView throws.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i + 1).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The user taps into the search field (Robolectric's activity keeps its own focus record). */
    private void focus(EditText search) {
        search.requestFocus();
        // Without this, requestFocus alone would leave Robolectric's current-focus record
        // unchanged.
        shadowOf(activity).setCurrentFocus(search);
    }

    private void chooseCategory(int position) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_categories);
        long t = SystemClock.uptimeMillis();
        // A touch down reaches the spinner before the selection, as a user's tap would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        // With real spinner selection, the listener runs only once the looper has handled the
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardShowsRecipeAndPlusMinusChangeShoppingListPortions() {
        RecipeSource source = activity.getRecipeSource();
        // The first recipe in the current order, which card(0) shows.
        Recipe recipe = source.getRecipe(0);
        View card = card(0);
        assertEquals(recipe.getName(), text(card, R.id.mm_recipe_item_recipe_name));
        assertEquals("0", text(card, R.id.mm_recipe_item_count));
        // Zero takes the plural unit; after one plus it turns singular, "porsjon".
        assertEquals("porsjoner", text(card, R.id.mm_recipe_item_unit));
        // the server's image is not there: the placeholder for the screen width shows
        ImageView image = (ImageView) card.findViewById(R.id.mm_recipe_item_recipe_image);
        // The same resolver the rules test checks picks the placeholder from the screen width in
        // pixels.
        assertEquals(PlaceholderResolver.getPlaceholderResId(activity.getResources().getDisplayMetrics().widthPixels),
                shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mm_plus, shadowOf(((ImageView) card.findViewById(R.id.mm_recipe_item_plus_button)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mm_minus, shadowOf(((ImageView) card.findViewById(R.id.mm_recipe_item_minus_button)).getDrawable()).getCreatedFromResId());

        card.findViewById(R.id.mm_recipe_item_plus_button).performClick();
        // The card's count updates at once, while the stored quantity is written later; hence the
        // assertion first and the waitFor after.
        assertEquals("1", text(card, R.id.mm_recipe_item_count));
        assertEquals("porsjon", text(card, R.id.mm_recipe_item_unit));
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 1);

        card.findViewById(R.id.mm_recipe_item_minus_button).performClick();
        // Here the stored value is awaited first, and only then is the card text checked.
        waitFor(() -> activity.getRecipeQuantity(recipe.getId()) == 0);
        assertEquals("0", text(card, R.id.mm_recipe_item_count));

        // A tap on the name starts RecipeActivity; the start is polled because it may come later.
        card.findViewById(R.id.mm_recipe_item_recipe_name).performClick();
        waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(RecipeActivity.class.getName());
        });
    }

    @Test
    public void heartTogglesFavouriteInDatabaseAndTint() {
        Recipe recipe = activity.getRecipeSource().getRecipe(0);
        ImageView heart = (ImageView) card(0).findViewById(R.id.mm_recipe_item_favorite);
        heart.performClick();
        // The same Recipe instance is watched: its favourite flag flips once the toggle has been
        // applied.
        waitFor(() -> recipe.isFavorite());
        ArrayList<Recipe> favourites = RecipeTable.queryFavorites(activity);
        assertEquals(1, favourites.size());
        assertEquals(recipe.getId(), favourites.get(0).getId());
        int warn = ContextCompat.getColor(activity, R.color.mm_color_warn);
        // The favourite heart is tinted with the warn colour through an SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(warn, PorterDuff.Mode.SRC_IN), heart.getDrawable().getColorFilter());

        heart.performClick();
        waitFor(() -> !recipe.isFavorite());
        // The second tap removes the only favourite from the database.
        assertTrue(RecipeTable.queryFavorites(activity).isEmpty());
    }

    @Test
    public void emptyListShowsTheMessageOfTheFilter() {
        chooseCategory(2); // Favoritter: none yet
        waitFor(() -> activity.getRecipeSource().getRecipeCount() == 0);
        // With no recipes, the row after the spacer is a plain TextView holding the filter's
        // message.
        assertEquals(activity.getString(R.string.mm_filtered_recipes_fragment_no_favorites),
                ((TextView) card(0)).getText().toString());

        chooseCategory(1); // Oppskrifter i handlelisten: empty list
        // Polled, because the message only changes once the new filter's empty result has arrived.
        waitFor(() -> ((TextView) card(0)).getText().toString().equals(
                activity.getString(R.string.mm_filtered_recipes_fragment_no_selected_recipes)));

        chooseCategory(3); // Tekstsøk
        EditText search = (EditText) activity.findViewById(R.id.mm_filtered_recipes_quick_return_search_edittext);
        // The search field appears only for the Tekstsøk entry.
        assertEquals(View.VISIBLE, search.getVisibility());
        focus(search);
        // A text that matches no recipe, so the search result is empty.
        search.setText("qqqxyz");
        // Sends the keyboard's search action, as pressing the search key does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ((TextView) card(0)).getText().toString().equals(
                activity.getString(R.string.mm_filtered_recipes_fragment_no_text_search_results)));
    }

    @Test
    public void sortingMenuOrdersTheListAndAccentsTheOrder() {
        RecipeSource source = activity.getRecipeSource();
        int n = source.getRecipeCount();
        // At least three recipes are needed for the order checks to mean anything.
        assertTrue(n >= 3);
        // newest first by default: the database hands them over highest id first
        assertTrue(source.getRecipe(0).getId() > source.getRecipe(n - 1).getId());

        shadowOf(activity).clickMenuItem(R.id.mm_toolbar_filtered_recipes_sorting_name_asc);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i < n; i++) {
            // Strictly increasing, so the test data also must not hold two recipes of one name.
            assertTrue(source.getRecipe(i - 1).getName().compareTo(source.getRecipe(i).getName()) < 0);
        }
        // The card in the first row follows the new order after idling.
        assertEquals(source.getRecipe(0).getName(), text(card(0), R.id.mm_recipe_item_recipe_name));

        shadowOf(activity).clickMenuItem(R.id.mm_toolbar_filtered_recipes_sorting_date_asc);
        shadowOf(Looper.getMainLooper()).idle();
        // Oldest first: the first id is now lower than the last.
        assertTrue(source.getRecipe(0).getId() < source.getRecipe(n - 1).getId());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.mm_main_toolbar);
        MenuItem sorting = toolbar.getMenu().findItem(R.id.mm_toolbar_filtered_recipes_sorting);
        int accent = ContextCompat.getColor(activity, R.color.mm_color_accent);
        // Of the four sort entries, only the current one, date ascending, may carry a
        // ForegroundColorSpan in the accent colour.
        for (int i = 0; i < 4; i++) {
            CharSequence title = sorting.getSubMenu().getItem(i).getTitle();
            // A title counts as accented only if it is Spanned and its first ForegroundColorSpan
            // has the accent colour.
            boolean accented = title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(),
                    ForegroundColorSpan.class).length > 0
                    && ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor() == accent;
            assertEquals(sorting.getSubMenu().getItem(i).getItemId() == R.id.mm_toolbar_filtered_recipes_sorting_date_asc, accented);
        }
    }

    @Test
    public void quickReturnCategorySpinnersSearchTheDatabase() {
        Spinner categories = (Spinner) activity.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_categories);
        Spinner subcategories = (Spinner) activity.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_subcategories);
        assertEquals("Alle", categories.getAdapter().getItem(0));
        assertEquals("Oppskrifter i handlelisten", categories.getAdapter().getItem(1));
        assertEquals("Favoritter", categories.getAdapter().getItem(2));
        assertEquals("Tekstsøk", categories.getAdapter().getItem(3));
        // More than five entries: the four fixed ones, then at least the two categories at
        // positions 4 and 5 that the tests use.
        assertTrue(categories.getAdapter().getCount() > 5);
        // The subcategory spinner stays hidden until a category is chosen.
        assertEquals(View.GONE, subcategories.getVisibility());
        int all = activity.getRecipeSource().getRecipeCount();

        chooseCategory(4); // the first top-level category
        assertEquals(View.VISIBLE, subcategories.getVisibility());
        assertEquals("Alle", subcategories.getAdapter().getItem(0));
        // A category narrows the list without emptying it.
        waitFor(() -> activity.getRecipeSource().getRecipeCount() < all
                && activity.getRecipeSource().getRecipeCount() > 0);
        int inCategory = activity.getRecipeSource().getRecipeCount();

        long t = SystemClock.uptimeMillis();
        // The same touch-then-select as chooseCategory, but without idling; waitFor below polls
        // instead.
        subcategories.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        subcategories.setSelection(1);
        waitFor(() -> activity.getRecipeSource().getRecipeCount() < inCategory);

        // a dropdown row that showed the selected entry, reused for another, loses the accent
        View row = categories.getAdapter().getDropDownView(4, null, categories);
        // The row built for the selected position 4 is passed back in as the recycled view for
        // position 0, and its label must drop the accent colour.
        TextView label = (TextView) categories.getAdapter().getDropDownView(0, row, categories).findViewById(R.id.mm_spinner_dropdown_item_text);
        assertNotEquals(ContextCompat.getColor(activity, R.color.mm_color_accent), label.getCurrentTextColor());
    }

    @Test
    public void quickReturnSelectsCategoriesByNameAndAnEmptySearchResult() {
        Spinner categories = (Spinner) activity.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_categories);
        Spinner subcategories = (Spinner) activity.findViewById(R.id.mm_filtered_recipes_quick_return_spinner_subcategories);
        // The category at position 5, taken by name so that updateFilter can select it by name.
        String category = (String) categories.getAdapter().getItem(5);
        activity.getFilteredRecipesFragment().updateFilter(category, "Alle");
        shadowOf(Looper.getMainLooper()).idle();
        // updateFilter moves the category spinner to the entry with that name.
        assertEquals(category, categories.getSelectedItem());
        String subcategory = (String) subcategories.getAdapter().getItem(1);
        activity.getFilteredRecipesFragment().updateFilter(category, subcategory);
        shadowOf(Looper.getMainLooper()).idle();
        // A second call with a subcategory name also selects that subcategory.
        assertEquals(subcategory, subcategories.getSelectedItem());

        // a search result, then none: picking "Ditt søk" shows the empty result
        activity.getFilteredRecipesFragment().setRecipes(new ArrayList<>(java.util.Collections.singletonList(activity.getRecipeSource().getRecipe(0))));
        // A null result after a real one leaves an empty search result.
        activity.getFilteredRecipesFragment().setRecipes(null);
        chooseCategory(0);
        TestApp.settle(); // the list of all recipes comes first
        // Position 4 here is the search-result entry, as the isSearchResultSelected check below
        // confirms; choosing it empties the list.
        chooseCategory(4);
        waitFor(() -> activity.getRecipeSource().getRecipeCount() == 0);
        assertTrue(activity.getFilteredRecipesFragment().getQuickReturnFragment().isSearchResultSelected());
    }

    @Test
    public void quickReturnSearchIconFindsRecipesByName() {
        // Recipe index 1 is searched for, so a match at index 0 shows the search replaced the
        // list.
        Recipe wanted = activity.getRecipeSource().getRecipe(1);
        chooseCategory(3);
        EditText search = (EditText) activity.findViewById(R.id.mm_filtered_recipes_quick_return_search_edittext);
        focus(search);
        search.setText(wanted.getName());
        // a tap on the search icon at the field's right end
        long t = SystemClock.uptimeMillis();
        // dispatchTouchEvent returns true only if the touch-up near the right edge was consumed by
        // the search field.
        assertTrue(search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, search.getRight() - 2, 5, 0)));
        waitFor(() -> activity.getRecipeSource().getRecipeCount() >= 1
                && activity.getRecipeSource().getRecipe(0).getId() == wanted.getId());

        chooseCategory(2); // Favoritter: the search field goes
        // The field is hidden for any entry other than Tekstsøk.
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void quickReturnCardHidesOnScrollDownAndReturnsOnScrollUp() {
        // The quick-return header whose translationY the test follows.
        View header = activity.getFilteredRecipesFragment().getQuickReturnFragment().getView();
        // Called only to idle and lay out the list, so the header has a height.
        card(0);
        assertTrue(header.getHeight() > 0);
        // Nested scrolling must be started for dispatchNestedPreScroll to reach the header's
        // scroll handling.
        list.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        // Six steps of 100 px, 600 px in all, scroll downwards.
        for (int i = 0; i < 6; i++) {
            list.dispatchNestedPreScroll(0, 100, new int[2], null);
            list.scrollBy(0, 100);
        }
        // Half a second lets the hide animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Hidden means moved up by exactly its own height.
        assertEquals(-header.getHeight(), header.getTranslationY(), 0.5f);

        // Two upward steps of 40 px, 80 px in all, bring the header back.
        for (int i = 0; i < 2; i++) {
            list.dispatchNestedPreScroll(0, -40, new int[2], null);
            list.scrollBy(0, -40);
        }
        // a slight turn downwards while it slides in does not hide it again
        list.dispatchNestedPreScroll(0, 10, new int[2], null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(0f, header.getTranslationY(), 0.5f);
    }
}
