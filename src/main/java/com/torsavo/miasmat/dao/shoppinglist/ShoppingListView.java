package com.torsavo.miasmat.dao.shoppinglist;

import android.app.Activity;

/**
 * ShoppingListManager implements this. refresh follows a list rebuild.
 */
public interface ShoppingListView {
	Activity getActivity();
	void refresh();
	void onLoaded();
	void onResume();

	void onRecipeRemoved(int recipeId);
	void onRecipesRemoved(int[] recipeIds);
	void onItemChanged(int itemCount);

	/**
	 * The manager passes the current recipe count here, not the number of items added.
	 */
	void onItemAdded(int numberItemsAdded);
	void onItemRemoved(int itemCount);

	void onUpdate();
	void onAmountChanged(int amount);
}
