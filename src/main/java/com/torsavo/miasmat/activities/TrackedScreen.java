/*
 * Supplies the screen-name resource, tracker and activity that analytics screen reporting reads.
 */
package com.torsavo.miasmat.activities;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;

public interface TrackedScreen {

	public int getScreenNameResId();
	
	public Tracker getTracker();
	
	public Activity getActivity();
}
