/*
 * Rows read by position, their count and title, emptiness, and selecting or deselecting all of
 * them at once.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;

public interface ShoppingListData {
	ShoppingListItem getItem(int position);
	boolean isAllSelected();
	void deselectAll();

	boolean isEmpty();
	String getTitle();
	int getItemCount();
	void selectAll();
}
