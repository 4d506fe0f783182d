package com.torsavo.miasmat.activities;

import android.app.Activity;

import com.google.android.gms.analytics.i;

/**
 * What AnalyticsEvents needs to report a screen view: name resource, tracker and activity.
 */
public interface TrackedScreen {

	public int getScreenNameResId();
	
	public i getTracker();
	
	public Activity getActivity();
}
