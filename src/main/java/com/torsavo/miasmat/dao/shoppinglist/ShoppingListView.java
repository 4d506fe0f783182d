/*
 * Callbacks the manager fires at its display: full refresh, item changes, user item add and
 * remove, and recipe count updates.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.app.Activity;

public interface ShoppingListView {
	Activity getActivity();
	void refresh();
	void onUserItemAppended();
	void onResume();

	void onItemChanged(int position);
	void onItemsChanged(int[] positions);
	void onItemRemoved(int position);

	void onRecipeCountChanged(int recipeCount);
	void addUserItem(int position);

	void updateRecipeCount();
	void removeUserItem(int position);
}
