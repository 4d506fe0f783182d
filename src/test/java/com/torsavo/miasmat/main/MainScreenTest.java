/*
 * Tests the main screen's frame: page switching, the toolbar menu for each page, the shopping
 * tab's cart badge, the navigation drawer, back handling and recreation. Each test gets a fresh
 * screen in start and waits until recipes are listed. addPortions changes quantities directly
 * through updateRecipeAmount, and the shopping list and badge update later, so checks on them go
 * through waitFor. The badge is read through reflection on BadgeDrawable's private text field, and
 * drawer closes are stepped frame by frame because nothing draws under Robolectric.
 */
package com.torsavo.miasmat.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.RecipeSource;
import com.torsavo.miasmat.gui.badge.BadgeDrawable;
import com.torsavo.miasmat.network.ServerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen's frame: tabs, toolbar menu, badge, drawer, rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MiasMatActivity activity;

    @Before
    public void start() {
        activity = TestApp.startMainScreen();
        waitFor(() -> activity.getRecipeSource().getRecipeCount() > 0);
    }

    /** Real time: the shopping list's tasks and allergen threads queue on the database. */
    private static void waitFor(BooleanSupplier condition) {
        // Adapts the BooleanSupplier to the Callable that TestApp.waitUntil takes. A false result
        // after the 10000 limit fails the assertion.
        assertTrue(TestApp.waitUntil(() -> condition.getAsBoolean(), 10000));
    }

    /** Runs the drawer's slide frames (Robolectric draws nothing, so nothing else calls computeScroll). */
    private boolean drawerClosedAfterSlide(DrawerLayout drawer) {
        // Runs at most 100 frames of 16 ms, about 1.6 s of looper time, and stops early once the
        // drawer reports closed.
        for (int i = 0; i < 100 && activity.isDrawerOpen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return !activity.isDrawerOpen();
    }

    private static int page(Activity a) {
        return ((ViewPager) a.findViewById(R.id.miasmat_pager)).getCurrentItem();
    }

    private static boolean inToolbar(Activity a, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.mm_main_toolbar)).getMenu().findItem(itemId) != null;
    }

    private static TabLayout.Tab tab(Activity a, int i) {
        return ((TabLayout) a.findViewById(R.id.mm_tablayout)).getTabAt(i);
    }

    /** The number the shopping tab's cart badge shows. */
    private static String badge(Activity a) {
        // Turns the checked reflection exceptions into an AssertionError so badge can be called
        // inside the BooleanSupplier lambdas passed to waitFor.
        try {
            return badgeText(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String badgeText(Activity a) throws ReflectiveOperationException {
        // Tab 1 is the shopping tab; its custom view's icon is a LayerDrawable whose badge layer
        // must be a BadgeDrawable.
        ImageView icon = (ImageView) tab(a, 1).getCustomView().findViewById(R.id.mm_tablayout_tab_item_icon);
        Drawable layer = ((LayerDrawable) icon.getDrawable()).findDrawableByLayerId(R.id.mm_shopping_cart_in_tabs_badge);
        assertTrue(layer instanceof BadgeDrawable);
        Field text = BadgeDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(layer);
    }

    private void addPortions(int index, int portions) {
        RecipeSource recipes = activity.getRecipeSource();
        // Sets the recipe at list index to the given number of portions through the activity,
        // without going through a card's buttons.
        activity.updateRecipeAmount(recipes.getRecipe(index), portions);
    }

    private boolean navigate(int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.mm_navigationview);
        // Returns whether the menu handled the id; the idle then runs the page change and drawer
        // close that the item posts.
        boolean done = nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    @Test
    public void tabsSwitchPagesTheMenuFollowsAndTheCartBadgeCountsRecipes() {
        assertEquals(0, page(activity));
        assertTrue(inToolbar(activity, R.id.mm_toolbar_filtered_recipes_search));
        assertTrue(inToolbar(activity, R.id.mm_toolbar_action_preferences));
        // With nothing in the shopping list the badge shows "0".
        assertEquals("0", badge(activity));

        // tap the shopping tab
        ((View) tab(activity, 1).getCustomView().getParent()).performClick();
        assertEquals(1, page(activity));
        assertTrue(inToolbar(activity, R.id.mm_toolbar_shopping_list_save));
        assertFalse(inToolbar(activity, R.id.mm_toolbar_filtered_recipes_search));

        // swipe back to the recipes page
        ((ViewPager) activity.findViewById(R.id.miasmat_pager)).setCurrentItem(0);
        // Changing the pager directly must move the tab selection and swap the toolbar items as
        // well.
        assertTrue(tab(activity, 0).isSelected());
        assertTrue(inToolbar(activity, R.id.mm_toolbar_filtered_recipes_search));
        assertFalse(inToolbar(activity, R.id.mm_toolbar_shopping_list_save));

        // the badge counts recipes, not portions or rows
        addPortions(0, 3);
        addPortions(1, 1);
        // Three portions of recipe 0 plus one of recipe 1 give "2": two recipes, not four
        // portions.
        waitFor(() -> "2".equals(badge(activity)));
        assertEquals(2, activity.getShoppingList().getRecipeCount());
    }

    @Test
    public void drawerNavigatesAndBackClosesItBeforeMovingTheTaskBack() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.mm_drawer_layout);
        addPortions(0, 2);
        waitFor(() -> activity.getShoppingList().getRecipeCount() == 1);

        // Opens without animation so the drawer is open at once; the close triggered by navigation
        // still slides and needs drawerClosedAfterSlide.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(navigate(R.id.mm_navigationview_navigation_shopping_list));
        assertEquals(1, page(activity));
        assertTrue(drawerClosedAfterSlide(drawer));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.mm_navigationview);
        assertTrue(nav.getMenu().findItem(R.id.mm_navigationview_navigation_shopping_list).isChecked());

        // selected recipes: the recipes tab lists only the recipe in the shopping list
        assertTrue(navigate(R.id.mm_navigationview_navigation_selected_recipes));
        assertEquals(0, page(activity));
        // Only recipe 0 is in the shopping list, so this filter leaves one recipe listed; the
        // recipes item is the checked one for it.
        waitFor(() -> activity.getRecipeSource().getRecipeCount() == 1);
        assertTrue(nav.getMenu().findItem(R.id.mm_navigationview_navigation_recipes).isChecked());

        // favourites: none at start
        assertTrue(navigate(R.id.mm_navigationview_navigation_favorites));
        // No recipe is a favourite at start, so the favourites filter lists none.
        waitFor(() -> activity.getRecipeSource().getRecipeCount() == 0);

        // recipes: the tab only; the shopping tab and back
        assertTrue(navigate(R.id.mm_navigationview_navigation_shopping_list));
        assertTrue(navigate(R.id.mm_navigationview_navigation_recipes));
        assertEquals(0, page(activity));

        // the header link opens the server's site
        nav.getHeaderView(0).findViewById(R.id.mm_navigation_drawer_link_layout).performClick();
        // The header link starts a view intent whose data is the server's base URL.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(ServerApi.getBaseUrl(), site.getDataString());

        drawer.openDrawer(Gravity.START, false);
        // The first back press only closes the open drawer; the task stays in front.
        activity.onBackPressed();
        assertTrue(drawerClosedAfterSlide(drawer));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With the drawer closed, back moves the task to the background instead of finishing the
        // activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationRebuildsTheScreenWithItsListTabAndShoppingList() {
        addPortions(0, 2);
        addPortions(1, 1);
        waitFor(() -> activity.getShoppingList().getRecipeCount() == 2);
        // Kept to check that the recreated screen lists the same number of recipes.
        int recipes = activity.getRecipeSource().getRecipeCount();
        tab(activity, 1).select();

        // TestApp.recreate returns a new instance; the page, selected tab, toolbar items, recipe
        // count, shopping list and quantities below must all carry over to it.
        final MiasMatActivity again = TestApp.recreate(activity);
        assertNotSame(activity, again);
        assertEquals(1, page(again));
        assertTrue(tab(again, 1).isSelected());
        assertTrue(inToolbar(again, R.id.mm_toolbar_shopping_list_save));
        assertEquals(recipes, again.getRecipeSource().getRecipeCount());
        assertEquals(2, again.getShoppingList().getRecipeCount());
        // Looks up the id through the old screen's source; addPortions gave recipe 0 two portions.
        assertEquals(2, again.getRecipeQuantity(activity.getRecipeSource().getRecipe(0).getId()));
        waitFor(() -> "2".equals(badge(again)));
        // The replaced screen still receives a count update; the test passes only if that call
        // does not throw.
        activity.updateShoppingCount(3); // a task of the old screen that ends after the rotation
    }
}
