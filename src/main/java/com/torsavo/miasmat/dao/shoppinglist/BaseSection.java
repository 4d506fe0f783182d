/*
 * Shared base for shopping-list sections: keeps the section name, returned as its title, and the
 * manager that subclasses use.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.os.Parcelable;

public abstract class BaseSection implements Parcelable, ShoppingListData {

    protected String name;
    protected ShoppingListManager listener;

    @Override
    public String getTitle() {
        return name;
    }

    public void setListener(ShoppingListManager listener) {
        this.listener = listener;
    }
}
