/*
 * A RecyclerView subclass that adds only the two-argument constructor used when inflating from
 * layout XML.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ShoppingListRecyclerView extends RecyclerView {

    public ShoppingListRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

}
