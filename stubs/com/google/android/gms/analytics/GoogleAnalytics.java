/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no
 * package registry here serves. It keeps only the members the app calls and writes each hit
 * to the log instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
