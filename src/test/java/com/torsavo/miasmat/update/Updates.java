package com.torsavo.miasmat.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torsavo.miasmat.TestApp;
import com.torsavo.miasmat.network.ServerApi;
import com.torsavo.miasmat.preferences.AppPreferences;
import com.torsavo.miasmat.server.RecipeServer;
import com.torsavo.miasmat.services.ScheduleUpdateReciever;

import org.robolectric.Robolectric;

/** The recipe-server stand-in on loopback with the app pointed at it, and the update the app starts. */
final class Updates {

    static RecipeServer startServer() {
        try {
            RecipeServer server = RecipeServer.start();
            System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void stop(RecipeServer server) {
        System.clearProperty(ServerApi.BASE_URL_PROPERTY);
        server.stop();
    }

    /** Runs the ScheduleUpdateReciever the screen started (Robolectric records started services only). */
    static void runStartedService(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedService();
        assertEquals(ScheduleUpdateReciever.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(ScheduleUpdateReciever.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the server's answer is applied: its version stored and the update thread done. */
    static void awaitUpdate(final RecipeServer server, final Context context) {
        assertTrue(TestApp.waitUntil(() -> AppPreferences.getDatabaseVersion(context) == server.getDatabaseVersion()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("UpdateDBThread")), 15000));
        TestApp.settle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
