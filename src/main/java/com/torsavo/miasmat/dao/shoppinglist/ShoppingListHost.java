/*
 * What a screen showing the shopping list provides: the manager, a context and activity, and
 * check, scroll and empty-list events.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.app.Activity;
import android.content.Context;

public interface ShoppingListHost {
	ShoppingListManager getShoppingList();
	Context getContext();

	void onItemUnchecked();
	void scrollShoppingListToEnd();

	void onEmptyListConfirmed();
	void onItemChecked();

	Activity getActivity();
}
