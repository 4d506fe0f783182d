/*
 * Setup listener; DatabaseManager.initialize opens the database from getContext, then calls
 * onDatabaseReady.
 */
package com.torsavo.miasmat.activities;

import android.content.Context;

public interface ActivityCallbacks {

	public void onDatabaseReady();
	
	public void onWaitFinished();
	
	public void onCategoryTreeLoaded();
	
	public void onOtherSetupFinished();
	
	public Context getContext();
}
