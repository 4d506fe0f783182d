/*
 * Checks the two database queries behind the filter screen directly, without its widgets. Each
 * test starts the app through TestApp, then calls RecipeSearch.searchRecipes or
 * RecipeTable.queryByFilter and compares recipe names. Search results are checked as ordered
 * lists, since their order is the ranking. Filter results become sorted sets, since only
 * membership is asserted.
 */
package com.torsavo.miasmat.filter;

import static org.junit.Assert.*;

import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.categorytree.CategoryRepository;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.FilterCriteria;
import com.torsavo.miasmat.database.RecipeSearch;
import com.torsavo.miasmat.database.RecipeTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The rules the filter's search rests on: RecipeSearch's ranking and queryByFilter's branches. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * The two top-level categories; ticking both puts every recipe in scope, so the full 0–120
     * range finds all seven.
     */
    private static final String[] TOP = {"Middag", "Bakst"};
    private MiasMatActivity main;

    @Before
    public void start() {
        // Each test gets a new main screen, whose context the queries use.
        main = TestApp.startMainScreen();
    }

    private static List<String> names(List<Recipe> recipes) {
        List<String> names = new ArrayList<>();
        for (Recipe recipe : recipes) {
            names.add(recipe.getName());
        }
        return names;
    }

    /** queryByFilter on criteria built as the app builds its search filter (FilterCriteria(context)). */
    private Set<String> query(String[] categories, String[] tags, String[] allergens, boolean vegetarian,
            boolean vegan, int min, int max, String difficulty) {
        // Built from the context as the app builds it, so any defaults that constructor reads are
        // in place before setCriteria overrides them.
        FilterCriteria criteria = new FilterCriteria(main);
        criteria.setCriteria(categories, tags, allergens, vegetarian, vegan, min, max, difficulty);
        // A sorted set makes the check ignore the order the query returns and collapse any
        // duplicate names.
        return new TreeSet<>(names(RecipeTable.queryByFilter(main, criteria)));
    }

    private Set<String> query(int min, int max) {
        // Only the time range varies: no tags, no allergens, no diet limit, and difficulty "Alle",
        // with which 0–120 finds every recipe.
        return query(TOP, null, new String[0], false, false, min, max, "Alle");
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    @Test
    public void searchRanksNameOverCategoryOverIngredientAndKeepsToThePrefilteredRecipes() {
        // "aks": laks in a name and an ingredient (11), Grønnsakslasagne's name (10), the category
        // Bakst (5 each), Grønnsaksbuljong in Linsesuppe (1)
        List<String> found = names(RecipeSearch.searchRecipes(" aks ", main, null));
        // The query is padded with spaces, yet it still matches inside words such as laks, so the
        // surrounding whitespace is dropped before matching.
        assertEquals(6, found.size());
        assertEquals(Arrays.asList("Ovnsbakt laks med brokkoli", "Grønnsakslasagne"), found.subList(0, 2));
        // The three Bakst recipes tie at 5, so only their set is checked, not their order among
        // themselves.
        assertEquals(set("Grovbrød", "Sjokoladekake", "Kanelboller"), new TreeSet<>(found.subList(2, 5)));
        assertEquals("Linsesuppe", found.get(5));

        // Ids 3, 5 and 1 limit the search to those recipes. Only two of them match, and they keep
        // rank order: Grovbrød (category, 5) before Linsesuppe (ingredient, 1).
        ArrayList<Recipe> prefiltered = RecipeTable.queryByIds(main, new int[] {3, 5, 1});
        assertEquals(Arrays.asList("Grovbrød", "Linsesuppe"), names(RecipeSearch.searchRecipes("aks", main, prefiltered)));

        // without the recipes category no category matches, but names still do
        DatabaseManager.getDatabase(main).execSQL("UPDATE wp_terms SET name = ? WHERE name = ?", new Object[]{"x", "Oppskrifter"});
        // The repository is reloaded from the renamed row before searching again.
        CategoryRepository.load(main);
        assertEquals("Ovnsbakt laks med brokkoli", names(RecipeSearch.searchRecipes("laks", main, null)).get(0));
    }

    @Test
    public void queryByFilterAppliesTimeDifficultyDietCategoryAndAllergenBranches() {
        assertEquals(7, query(0, 120).size());
        // Kyllinggryte med ris and Linsesuppe appear for both 0–30 and 40–60, and Grønnsakslasagne
        // and Sjokoladekake for both 40–60 and 60–120. So a recipe is kept when its time span
        // overlaps the range, not only when it lies inside it.
        assertEquals(set("Kyllinggryte med ris", "Ovnsbakt laks med brokkoli", "Linsesuppe"), query(0, 30));
        assertEquals(set("Grønnsakslasagne", "Grovbrød", "Sjokoladekake", "Kanelboller"), query(60, 120));
        assertEquals(set("Kyllinggryte med ris", "Linsesuppe", "Grønnsakslasagne", "Sjokoladekake"), query(40, 60));
        // a recipe whose span encloses the whole range overlaps it too (Grovbrød and Kanelboller: 90-120)
        assertEquals(set("Grovbrød", "Kanelboller"), query(100, 110));

        // Difficulty "Middels" keeps three of the seven.
        assertEquals(set("Kyllinggryte med ris", "Grønnsakslasagne", "Sjokoladekake"),
                query(TOP, null, new String[0], false, false, 0, 120, "Middels"));
        assertEquals(set("Linsesuppe", "Grønnsakslasagne", "Grovbrød", "Sjokoladekake", "Kanelboller"),
                query(TOP, null, new String[0], true, false, 0, 120, "Alle"));
        // The vegan pair is a subset of the vegetarian five.
        assertEquals(set("Linsesuppe", "Grovbrød"), query(TOP, null, new String[0], false, true, 0, 120, "Alle"));

        // a top-level or subcategory name, from categories and tags alike; none at all finds nothing
        assertEquals(set("Ovnsbakt laks med brokkoli", "Sjokoladekake", "Kanelboller"),
                query(new String[] {"Fisk"}, new String[] {"Kaker"}, new String[0], false, false, 0, 120, "Alle"));
        // Naming only the top-level Bakst brings in the recipes of its subcategories. Above, a
        // category and a tag add up to a union.
        assertEquals(set("Grovbrød", "Sjokoladekake", "Kanelboller"),
                query(new String[] {"Bakst"}, null, new String[0], false, false, 0, 120, "Alle"));
        // An empty category array does not mean any category: it matches no recipe.
        assertTrue(query(new String[0], null, new String[0], false, false, 0, 120, "Alle").isEmpty());

        // any ingredient with a ticked allergen drops the recipe; one without allergens stays
        assertEquals(set("Ovnsbakt laks med brokkoli", "Linsesuppe", "Grovbrød"),
                query(TOP, null, new String[] {"Melk"}, false, false, 0, 120, "Alle"));
        // Each added allergen can only remove recipes: Fisk also drops Ovnsbakt laks med brokkoli
        // from the Melk result.
        assertEquals(set("Linsesuppe", "Grovbrød"),
                query(TOP, null, new String[] {"Melk", "Fisk"}, false, false, 0, 120, "Alle"));
    }
}
