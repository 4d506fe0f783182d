/*
 * Application subclass that lazily builds one analytics Tracker from the global_tracker XML
 * resource and keeps it for the whole process.
 */
package com.torsavo.miasmat;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MiasMatApplication extends Application {

    public static boolean strictModeEnabled = false;

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Synchronized so that two concurrent first calls create only one tracker; every later call
     * returns the cached instance.
     */
    synchronized public Tracker getTracker() {

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;

    }
}
