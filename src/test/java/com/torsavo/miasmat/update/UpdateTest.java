/*
 * Robolectric tests of the update as the main screen sees it, run against a local RecipeServer.
 * After Updates.runStartedService and awaitUpdate, recipes 8 and 9 from the server are in the
 * database. A single notification for them opens the main screen on its first tab with the new
 * recipes leading the list. An open About screen finishes and hands the new ids back, and a recipe
 * the server deleted leaves both the list and the shopping amounts. Several tests pause the main
 * screen before the update and resume it afterwards, driving that lifecycle by hand through
 * Instrumentation.
 */
package com.torsavo.miasmat.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.AboutAppActivity;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Ingredient;
import com.torsavo.miasmat.dao.IngredientsInRecipe;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.dao.RecipeSource;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.server.RecipeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Recipe updates from the server, from the main screen's start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private RecipeServer server;
    private MiasMatActivity main;
    /**
     * Used to call the main screen's lifecycle steps directly (pause, new intent, resume).
     */
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

    @Before
    public void start() {
        server = Updates.startServer();
        main = TestApp.startMainScreen();
    }

    @After
    public void stop() {
        Updates.stop(server);
    }

    /**
     * Names in the order the main screen's RecipeSource lists them, so the tests can check sorting
     * after an update.
     */
    private List<String> listedNames() {
        RecipeSource source = main.getRecipeSource();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < source.getRecipeCount(); i++) {
            names.add(source.getRecipe(i).getName());
        }
        return names;
    }

    /**
     * Package-private so UpdateRulesTest can reuse it; the names follow the order of the lines
     * queryIngredients returns.
     */
    static List<String> ingredientNames(Context context, int recipeId) {
        IngredientsInRecipe lines = RecipeTable.queryIngredients(context, recipeId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lines.getIngredientCount(); i++) {
            Ingredient ingredient = lines.getIngredient(i);
            names.add(ingredient.getName());
        }
        return names;
    }

    @Test
    public void startAsksServerAndAppliesItsUpdate() {
        // Version 1 is the bundled one. After the update it must be the server's 2, with exactly
        // one app_update request sent.
        assertEquals(1, AppPreferences.getDatabaseVersion(main));
        Updates.runStartedService(main);
        Updates.awaitUpdate(server, main);

        assertEquals(2, AppPreferences.getDatabaseVersion(main));
        assertEquals(1, server.getRequestCount("app_update"));
        // Both new ids come back, which shows both recipes were inserted.
        ArrayList<Recipe> recipes = RecipeTable.queryByIds(main, new int[]{8, 9});
        assertEquals(2, recipes.size());
        assertTrue(ingredientNames(main, 8).containsAll(java.util.Arrays.asList("Torskefilet", "Fiskekraft", "Løk")));
    }

    @Test
    public void newRecipesNotificationOpensMainScreenNewestFirst() throws Exception {
        // The screen has asked for POST_NOTIFICATIONS at runtime, and the manifest declares it
        // too.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(java.util.Arrays.asList(main.getPackageManager().getPackageInfo(main.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        // Sorting by name descending first means the final order can only come from the
        // notification tap.
        shadowOf(main).clickMenuItem(R.id.mm_toolbar_filtered_recipes_sorting_name_desc);
        // The update then runs with the screen paused, as when the app is in the background.
        instrumentation.callActivityOnPause(main);
        Updates.runStartedService(main);
        Updates.awaitUpdate(server, main);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // One notification covers both new recipes: a plural title, and text that names one recipe
        // and counts the other.
        assertEquals("2 nye oppskrifter", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Eplekake og 1 til.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap's saved intent targets MiasMatActivity. It is delivered below as onNewIntent and
        // then onResume, the order Android uses for an activity that is already running.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MiasMatActivity.class.getName(), tap.getComponent().getClassName());
        ((ViewPager) main.findViewById(R.id.miasmat_pager)).setCurrentItem(1);
        instrumentation.callActivityOnNewIntent(main, tap);
        instrumentation.callActivityOnResume(main);
        TestApp.settle();

        assertEquals(0, ((ViewPager) main.findViewById(R.id.miasmat_pager)).getCurrentItem());
        // After the tap the two new recipes lead the list, followed by the rest.
        assertEquals(java.util.Arrays.asList("Eplekake", "Fiskesuppe", "Sjokoladekake"), listedNames().subList(0, 3));
    }

    @Test
    public void openScreensHearOfNewRecipesAndHandThemBack() {
        shadowOf(main).clickMenuItem(R.id.mm_toolbar_filtered_recipes_sorting_name_desc);
        TestApp.settle();
        assertNotEquals("Eplekake", listedNames().get(0));
        main.openAbout();
        // Robolectric only records the activity openAbout started, so the About screen is built
        // and set up here by hand.
        Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        instrumentation.callActivityOnPause(main);

        Updates.runStartedService(main);
        Updates.awaitUpdate(server, main);

        // The update makes the open About screen finish and return an intent flagged with the
        // new-recipes action, carrying ids 8 and 9.
        assertTrue(about.isFinishing());
        Intent result = shadowOf(about).getResultIntent();
        assertTrue(result.getBooleanExtra("com.torsavo.miasmat.action.NewRecipes", false));
        assertArrayEquals(new int[]{8, 9}, result.getIntArrayExtra("notification_new_recipes_ids"));
        // Passes that result to the main screen as if About had returned it, then resumes it; the
        // new recipes must then lead the list.
        shadowOf(main).receiveResult(new Intent(main, AboutAppActivity.class), Activity.RESULT_OK, result);
        instrumentation.callActivityOnResume(main);
        TestApp.settle();
        assertEquals("Eplekake", listedNames().get(0));
        assertEquals("Fiskesuppe", listedNames().get(1));
    }

    @Test
    public void deletedRecipeLeavesListAndShoppingList() {
        Recipe kanelboller = RecipeTable.queryByIds(main, new int[]{7}).get(0);
        // Puts recipe 7 on the shopping list with amount 1, so the update has something to remove.
        main.updateRecipeAmount(kanelboller, 1);
        TestApp.settle();
        assertEquals(1, main.getRecipeQuantity(7));
        assertTrue(listedNames().contains("Kanelboller"));

        // The server deletes recipe 7. After the update and resume it must be gone from the list,
        // and its quantity must be back to 0.
        instrumentation.callActivityOnPause(main);
        Updates.runStartedService(main);
        Updates.awaitUpdate(server, main);
        instrumentation.callActivityOnResume(main);
        TestApp.settle();

        assertFalse(listedNames().contains("Kanelboller"));
        assertEquals(0, main.getRecipeQuantity(7));
    }
}
