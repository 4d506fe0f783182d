/*
 * Robolectric tests of the recipe list's rules, checked through small hand-built data rather than
 * the scrolling screen. They cover the four sort orders of DefaultRecipeList and its header and
 * message rows, and the adapter position a changed recipe reports. They also cover Category tree
 * insertion, child names and parcelling, and how RecipeImageUrlLoader and PlaceholderResolver
 * round a width to a served size.
 */
package com.torsavo.miasmat.list;

import static com.torsavo.miasmat.dao.FilteredRecipeList.SortOrder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.DefaultRecipeList;
import com.torsavo.miasmat.dao.FilteredRecipeList;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.categorytree.Category;
import com.torsavo.miasmat.glide.PlaceholderResolver;
import com.torsavo.miasmat.glide.RecipeImageUrlLoader;
import com.torsavo.miasmat.network.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the recipe list rests on: the four orders, card positions, the category tree, image URLs. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListRulesTest {

    /**
     * Only the id and the name vary, so every difference the tests see comes from these two
     * values.
     */
    private static Recipe recipe(int id, String name) {
        return new Recipe(id, name, false, null, 4, 0, 0, 0f, null, null, null, true, null, null, false, 1, null);
    }

    /**
     * The names are chosen so that name order (Appelsinsalat 2, Bløtkake 3, Cæsarsalat 1) differs
     * from id order in both directions.
     */
    private static ArrayList<Recipe> recipes() {
        // as the database hands them over: newest (highest id) first
        return new ArrayList<>(Arrays.asList(recipe(3, "Bløtkake"), recipe(2, "Appelsinsalat"), recipe(1, "Cæsarsalat")));
    }

    /**
     * getRecipe indexes recipes, not adapter rows, so index 0 is the first recipe even though the
     * header sits at row 0.
     */
    private static void assertIds(FilteredRecipeList list, int... ids) {
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], list.getRecipe(i).getId());
    }

    @Test
    public void theFourOrdersServeTheRecipesBehindOneHeaderRow() {
        FilteredRecipeList list = new DefaultRecipeList(TestApp.startMainScreen());
        assertEquals(2, list.getItemCount()); // header and the message row
        // With no recipes there is no recipe at index 0; getRecipe returns null rather than
        // throwing.
        assertNull(list.getRecipe(0));
        list.setRecipes(recipes());
        // Three recipes plus the header make 4 rows; the message row is gone once recipes exist.
        assertEquals(4, list.getItemCount());
        assertEquals(POST_DATE_DESC, list.getSortOrder());
        assertIds(list, 3, 2, 1);
        list.setSortOrder(POST_DATE_ASC);
        assertIds(list, 1, 2, 3);
        list.setSortOrder(RECIPE_NAME_ASC);
        // By name: Appelsinsalat (2), Bløtkake (3), Cæsarsalat (1).
        assertIds(list, 2, 3, 1);
        list.setSortOrder(RECIPE_NAME_DESC);
        // Descending by name is exactly the reverse, 1, 3, 2.
        assertIds(list, 1, 3, 2);
        // two recipes of one name both keep their row
        list.setRecipes(new ArrayList<>(Arrays.asList(recipe(5, "Bløtkake"), recipe(4, "Bløtkake"), recipe(1, "Cæsarsalat"))));
        list.setSortOrder(RECIPE_NAME_ASC);
        // The tie on "Bløtkake" comes out as 5 then 4, ahead of Cæsarsalat, so neither duplicate
        // is dropped.
        assertIds(list, 5, 4, 1);
    }

    @Test
    public void aChangedRecipeRedrawsItsCardInTheCurrentOrder() {
        MiasMatActivity activity = TestApp.startMainScreen();
        FilteredRecipeList list = (FilteredRecipeList) activity.getRecipeSource();
        list.setRecipes(recipes());
        list.setSortOrder(RECIPE_NAME_ASC);
        // Idling first lets the notifications from setRecipes and setSortOrder run, so they fire
        // before the observer is registered and do not reach changed[0].
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, so the anonymous observer can write it; -1 means no change was
        // reported.
        final int[] changed = {-1};
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.mm_filtered_recipes_recyclerview);
        view.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed[0] = positionStart;
            }
        });
        list.notifyRecipeChanged(3); // "Bløtkake": second by name, row 2 after the header
        assertEquals(2, changed[0]);
    }

    @Test
    public void theCategoryTreeNamesTheChildrenOfANodeInNameOrder() {
        Category root = new Category(1, "Oppskrifter", 0);
        // Insertion needs the parent already in the tree, so children must be inserted after their
        // parent.
        assertFalse(root.insert(new Category(4, "Kjøtt", 2))); // parent not there yet
        assertTrue(root.insert(new Category(2, "Middag", 1)));
        assertTrue(root.insert(new Category(3, "Dessert", 1)));
        assertTrue(root.insert(new Category(4, "Kjøtt", 2)));
        assertTrue(root.insert(new Category(5, "Fisk", 2)));
        // Middag was inserted first, yet Dessert comes first: child names are sorted by name, not
        // by insertion.
        assertArrayEquals(new String[]{"Dessert", "Middag"}, root.getChildNames(root));
        // The probe has only id 2 and an empty name, yet it finds Middag's children, so the lookup
        // does not depend on the name.
        assertArrayEquals(new String[]{"Fisk", "Kjøtt"}, root.getChildNames(new Category(2, "", 0)));
        // A node without children gives null, not an empty array.
        assertNull(root.getChildNames(new Category(3, "", 0)));

        Parcel parcel = Parcel.obtain();
        // Index 1 of the name-ordered children is Middag, so its subtree, with Fisk and Kjøtt,
        // goes through the parcel.
        root.getChildren()[1].writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was written.
        parcel.setDataPosition(0);
        Category middag = Category.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new String[]{"Fisk", "Kjøtt"}, middag.getChildNames(middag));
    }

    @Test
    public void imageUrlsAndPlaceholdersRoundTheWidthUpToAServedSize() {
        // getImageUrl is called from inside a subclass, and toString only carries both URLs out to
        // the assertion.
        RecipeImageUrlLoader urls = new RecipeImageUrlLoader(RuntimeEnvironment.getApplication()) {
            @Override
            public String toString() {
                return getImageUrl(recipe(42, "x"), 500, 300) + " " + getImageUrl(recipe(42, "x"), 2000, 300);
            }
        };
        String base = ServerApi.getBaseUrl();
        // 500 px rounds up to w800; 2000 px exceeds every size, so it gets the largest, w1280.
        assertEquals(base + "/wp-content/uploads/app/w800/42.JPG " + base + "/wp-content/uploads/app/w1280/42.JPG",
                urls.toString());
        assertEquals(R.drawable.mm_recipe_placeholder_w800, PlaceholderResolver.getPlaceholderResId(500));
        // A width of 0 gets the smallest placeholder, w240.
        assertEquals(R.drawable.mm_recipe_placeholder_w240, PlaceholderResolver.getPlaceholderResId(0));
        assertEquals(R.drawable.mm_recipe_placeholder_w1280, PlaceholderResolver.getPlaceholderResId(2000));
    }
}
