/*
 * Links the shopping list to its activity: view notifications go to the fragment at page index 1,
 * and user item changes go to the current list. Each forwarder looks the fragment or list up again
 * and does nothing when it is null. Calls made while the page or list is absent are therefore
 * dropped. Recipe count changes are posted to the UI thread for the activity to show.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.app.Activity;

import com.torsavo.miasmat.activities.MiasMatActivity;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListFragment;

/**
 * A {@link ShoppingListManager} that forwards shopping list changes to a {@link MiasMatActivity}
 * and its shopping list fragment.
 */

public class ShoppingListActivityController extends ShoppingListManager {

    private MiasMatActivity activity;

    /**
     * The field is assigned before updateRecipeCount, so the first recipe count reaches the activity.
     */
    public ShoppingListActivityController(MiasMatActivity activity) {
        super(activity);
        this.activity = activity;
        updateRecipeCount();
    }

    @Override
    public synchronized void refresh() {
        ShoppingListFragment f = getFragment();
        if (f != null) {
            f.notifyAdapter();
        }
    }

    @Override
    public synchronized void onItemChanged(int position) {
        ShoppingListFragment f = getFragment();
        if (f != null) {
            f.updateItem(position);
        }
    }

    /**
     * Not one of the overridden callbacks; onUserItemAppended uses it for the new last row.
     */
    public synchronized void notifyItemInserted(int position) {
        ShoppingListFragment f = getFragment();
        if (f != null) {
            f.notifyItemInserted(position);
        }
    }

    @Override
    public synchronized void onItemsChanged(int[] positions) {
        ShoppingListFragment f = getFragment();
        // Null positions are ignored, just like a missing fragment.
        if (f != null && positions != null) {
            for (int position : positions) {
                f.updateItem(position);
            }
        }
    }

    @Override
    public synchronized void onItemRemoved(int position) {
        ShoppingListFragment f = getFragment();
        if (f != null) {
            f.notifyItemRemoved(position);
        }
    }

    @Override
    public synchronized void onUserItemAppended() {
        ShoppingListBase base = getList();
        if (base != null) {
            // The appended item is the last row of the whole list. Example: a total count of 10
            // gives position 9.
            notifyItemInserted(base.getTotalCount() - 1);
        }
    }

    @Override
    public synchronized void addUserItem(int position) {
        // Does nothing when no list is loaded, as does removeUserItem.
        ShoppingListBase base = getList();
        if (base != null) {
            base.addUserItem(position);
        }
    }

    @Override
    public synchronized void removeUserItem(int position) {
        ShoppingListBase base = getList();
        if (base != null) {
            base.removeUserItem(position);
        }
    }

    @Override
    public synchronized void onResume() {
        activity.refreshShoppingList();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    private synchronized ShoppingListFragment getFragment() {
        return (ShoppingListFragment) activity.getPageFragment(1);
    }

    @Override
    public synchronized void updateRecipeCount() {
        onRecipeCountChanged(getRecipeCount());
    }

    @Override
    public void onRecipeCountChanged(final int recipeCount) {
        // No update is posted while no activity is set.
        if (activity != null) {
            // Tasks call this from their background thread; the badge is a view.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // recipeCount is final so the Runnable can capture it; the call runs later on
                    // the UI thread.
                    activity.updateShoppingCount(recipeCount);
                }
            });
        }
    }
}
