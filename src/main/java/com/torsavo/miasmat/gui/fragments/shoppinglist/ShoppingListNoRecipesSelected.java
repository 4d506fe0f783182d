/*
 * Placeholder row with no data, reporting view type 7 so the adapter shows the no-recipes layout
 * with its info button. Select and deselect do nothing. Unlike the header rows, parceling writes
 * no type tag and nothing else, and the private parcel constructor reads nothing to match.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

public class ShoppingListNoRecipesSelected implements ShoppingListItem {

    @Override
    public int getViewType() {
        return 7;
    }

    @Override
    public void select() {
        return;
    }

    @Override
    public void deselect() {
        return;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Parcelable.Creator<ShoppingListNoRecipesSelected> CREATOR = new Parcelable.Creator<ShoppingListNoRecipesSelected>() {
        public ShoppingListNoRecipesSelected createFromParcel(Parcel in) {
            return new ShoppingListNoRecipesSelected(in);
        }

        public ShoppingListNoRecipesSelected[] newArray(int size) {
            return null;
        }
    };

    private ShoppingListNoRecipesSelected(Parcel in) {
    }

    public ShoppingListNoRecipesSelected() {
        return;
    }

}
