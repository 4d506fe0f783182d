/*
 * Header row holding a caption; it reports view type 4, which the adapter renders with the
 * user-defined section header layout, placing getText in its headerText view. Select and deselect
 * do nothing because headers cannot be selected. Parceling writes the type as an int, then the
 * text; the manager reference is not written.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;

public class ShoppingListHeaderUserDefinedItems implements ShoppingListItem {

    private String text;
    private ShoppingListManager shoppingList;

    public ShoppingListHeaderUserDefinedItems(String text, ShoppingListManager shoppingList) {
        this.text = text;
        this.shoppingList = shoppingList;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int getViewType() {
        // Must stay 4 to match the adapter's user-defined header case.
        return 4;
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
        out.writeInt(getViewType());
        out.writeString(text);
    }

    public static final Parcelable.Creator<ShoppingListHeaderUserDefinedItems> CREATOR = new Parcelable.Creator<ShoppingListHeaderUserDefinedItems>() {
        public ShoppingListHeaderUserDefinedItems createFromParcel(Parcel in) {
            return new ShoppingListHeaderUserDefinedItems(in);
        }

        public ShoppingListHeaderUserDefinedItems[] newArray(int size) {
            return null;
        }
    };

    private ShoppingListHeaderUserDefinedItems(Parcel in) {
        // Skips the type tag so the next read is the text, in the order writeToParcel used.
        in.readInt();
        this.text = in.readString();
    }

}
