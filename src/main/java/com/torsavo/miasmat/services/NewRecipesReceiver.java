package com.torsavo.miasmat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local "com.torsavo.miasmat.action.NewRecipes" broadcast and hands the intent to
 * the screen that registered it.
 */
public class NewRecipesReceiver extends BroadcastReceiver {

    private NewRecipesListener listener;

    public void setListener(NewRecipesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.finishWithResult(intent);
        }
    }
}
