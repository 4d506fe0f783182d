/*
 * Robolectric tests of how an update is checked and applied, each against a local RecipeServer
 * with the main screen already started. A test usually runs the update service the screen started
 * through Updates.runStartedService. Updates.awaitUpdate then waits until the server's database
 * version is stored and no thread named UpdateDBThread remains. Between them the tests cover
 * merging changed, new and deleted recipes, the stored version never dropping, the wifi-only
 * setting and the singular notification title.
 */
package com.torsavo.miasmat.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.dao.Recipe;
import com.torsavo.miasmat.database.DatabaseManager;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.database.VersionTable;
import com.torsavo.miasmat.notifications.NewRecipesNotifier;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.server.RecipeServer;
import com.torsavo.miasmat.services.ScheduleUpdateReciever;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** The rules an update is checked and applied by. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    private RecipeServer server;
    private MiasMatActivity main;

    @Before
    public void start() {
        // The server starts first, so its address is already in the system property when the app
        // is launched.
        server = Updates.startServer();
        main = TestApp.startMainScreen();
    }

    @After
    public void stop() {
        // Clears the base-URL property and stops the server, so the next test starts a new server
        // on a new port.
        Updates.stop(server);
    }

    /**
     * longForQuery gives the first column of the first row, so this is meant for count(*) queries.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(DatabaseManager.getDatabase(main), sql, null);
    }

    @Test
    public void changedRecipesAreRewrittenNewOnesAddedGoneOnesDeleted() {
        // Marks recipe 3 as a favourite before the update, so the test can show that rewriting a
        // changed recipe keeps the local flag.
        DatabaseManager.getDatabase(main).execSQL("UPDATE mm_recipes SET favorite = 1 WHERE _id = 3");
        Updates.runStartedService(main);
        Updates.awaitUpdate(server, main);

        // Recipe 3 is changed on the server: it gets a new name and spinach among its ingredients,
        // and its favourite flag is kept.
        Recipe changed = RecipeTable.queryByIds(main, new int[]{3}).get(0);
        assertEquals("Linsesuppe med spinat", changed.getName());
        assertTrue(changed.isFavorite());
        assertTrue(UpdateTest.ingredientNames(main, 3).contains("Babyspinat"));
        // Recipe 9 is new, and its ingredient lines are expected in this order.
        assertEquals(Arrays.asList("Smør", "Sukker", "Egg", "Hvetemel", "Eple", "Kanel"), UpdateTest.ingredientNames(main, 9));
        // The count is 7 bundled recipes plus the new 8 and 9, less the deleted 7, which makes 8.
        assertEquals(8, count("SELECT count(*) FROM mm_recipes"));
        assertEquals(32, count("SELECT count(*) FROM mm_ingredients"));
        // Deleting recipe 7 has to remove its ingredient lines, its post and that post's category
        // links as well, not only the recipe row.
        assertEquals(0, count("SELECT count(*) FROM mm_recipes WHERE _id = 7"));
        assertEquals(0, count("SELECT count(*) FROM mm_ingredient_in_recipe WHERE recipe_id = 7"));
        assertEquals(0, count("SELECT count(*) FROM wp_posts WHERE recipe_id = 7"));
        assertEquals(0, count("SELECT count(*) FROM wp_term_relationships WHERE object_id = 207"));
        assertEquals(2, count("SELECT count(*) FROM wp_term_relationships WHERE object_id = 209"));
        // The server always answers with its own mm_versions, so the stored categories version
        // becomes the server's 2.
        assertEquals(2, VersionTable.getVersions(main).optInt("MM_CATEGORIES_VERSION"));
    }

    @Test
    public void storedVersionNeverGoesDownAndNothingIsSentWhenServerIsNotNewer() {
        Updates.runStartedService(main);
        Updates.awaitUpdate(server, main);
        // A second start of the same service, startId 2, after the first update already stored
        // version 2.
        Robolectric.buildService(ScheduleUpdateReciever.class).create().startCommand(0, 2);
        // Polls for up to 5000 ms until the second db_version request has arrived.
        assertTrue(TestApp.waitUntil(() -> server.getRequestCount("db_version") == 2, 5000));
        // Lets any follow-up work finish, so a late app_update would raise the count to 2 before
        // the check.
        TestApp.settle();
        // Only the first run posted app_update, because on the second run the server's version was
        // no longer newer.
        assertEquals(1, server.getRequestCount("app_update"));
        assertEquals(2, AppPreferences.getDatabaseVersion(main));
    }

    @Test
    public void wifiOnlySettingSkipsTheCheckOffWifi() {
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.mm_preferences_download_on_wifi_only_key), true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network while wifi-only is on: the service must not even ask
        // db_version.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Updates.runStartedService(main);
        // Gives the service a second in which a request could have reached the server.
        TestApp.settle(1000);
        assertEquals(0, server.getRequestCount("db_version"));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On wifi the next start goes through; awaitUpdate fails the test if the update is not
        // applied within 15 s.
        Robolectric.buildService(ScheduleUpdateReciever.class).create().startCommand(0, 2);
        Updates.awaitUpdate(server, main);
    }

    @Test
    public void oneNewRecipeGetsTheSingularTitle() throws Exception {
        // Builds the notification straight from a JSON answer with one entry in mm_recipes_new,
        // with no server involved.
        NewRecipesNotifier.showNewRecipesNotification(new JSONObject("{\"mm_recipes_new\":[{\"id\":8,\"name\":\"Fiskesuppe\"}]}"), main);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // For one recipe the title is singular and the text is that recipe's name.
        assertEquals("1 ny oppskrift", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Fiskesuppe", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel the notification names must exist, as Android 8 and later need it to show a
        // notification.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
