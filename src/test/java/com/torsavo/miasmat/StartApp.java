package com.torsavo.miasmat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.network.ServerApi;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.server.RecipeServer;
import com.torsavo.miasmat.services.ScheduleUpdateReciever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app under Robolectric, the Android host here, from the
 * launcher intent through LoadingAppActivity to MiasMatActivity, and prints what the main screen
 * shows. Not a test (the name does not end in Test): run it with
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The recipe server stand-in on loopback, and the app pointed at it (ServerApi.getBaseUrl).
        RecipeServer server = RecipeServer.start();
        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        System.out.println("Recipe server stand-in: " + server.getBaseUrl());

        MiasMatActivity main = TestApp.startMainScreen();

        System.out.println("MiasMat started: " + main.getClass().getSimpleName());
        System.out.println("Tabs: " + TestApp.tabTitles(main));
        System.out.println("Recipes:");
        for (String name : TestApp.recipeNames(main)) {
            System.out.println("  " + name);
        }

        // The main screen started ScheduleUpdateReciever; Robolectric only records that, so it is
        // run here as the system would, and the update it fetches is waited for.
        Intent update = shadowOf(main).getNextStartedService();
        Robolectric.buildService(ScheduleUpdateReciever.class, update).create().startCommand(0, 1);
        TestApp.waitUntil(() -> AppPreferences.getDatabaseVersion(main) == server.getDatabaseVersion()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("UpdateDBThread")), 15000);
        TestApp.settle(1000);
        System.out.println("Database version after the update check: " + AppPreferences.getDatabaseVersion(main));
        for (Notification notification : shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Recipes after the update:");
        for (String name : TestApp.recipeNames(main)) {
            System.out.println("  " + name);
        }
        server.stop();
    }
}
