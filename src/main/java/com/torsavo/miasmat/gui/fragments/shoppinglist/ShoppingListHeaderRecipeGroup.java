/*
 * Header row holding a caption; it reports view type 2, which the adapter renders with the
 * recipe-group header layout filled from getText. Headers have no selection state, so select and
 * deselect do nothing. Parceling writes the type as an int, then the text; the manager reference
 * is not written.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;

public class ShoppingListHeaderRecipeGroup implements ShoppingListItem {

    private String text;
    private ShoppingListManager shoppingList;

    public ShoppingListHeaderRecipeGroup(String text, ShoppingListManager shoppingList) {
        this.text = text;
        this.shoppingList = shoppingList;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int getViewType() {
        // Must stay 2 to match the adapter's recipe-group case.
        return 2;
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

    public static final Parcelable.Creator<ShoppingListHeaderRecipeGroup> CREATOR = new Parcelable.Creator<ShoppingListHeaderRecipeGroup>() {
        public ShoppingListHeaderRecipeGroup createFromParcel(Parcel in) {
            return new ShoppingListHeaderRecipeGroup(in);
        }

        public ShoppingListHeaderRecipeGroup[] newArray(int size) {
            return null;
        }
    };

    private ShoppingListHeaderRecipeGroup(Parcel in) {
        // Skips the type tag so the next read is the text, in the order writeToParcel used.
        in.readInt();
        this.text = in.readString();
    }

}
