/*
 * Row contract: selection hooks, an adapter view type, and Parcelable support.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Parcelable;

public interface ShoppingListItem extends Parcelable {

    public void select();

    public void deselect();

    public int getViewType();

}
