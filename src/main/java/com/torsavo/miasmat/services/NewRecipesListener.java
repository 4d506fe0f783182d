package com.torsavo.miasmat.services;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen that NewRecipesReceiver tells about new recipes from an update.
 */
public interface NewRecipesListener {

    public Activity getActivity();

    public void finishWithResult(Intent intent);
}
