/*
 * Header row holding a caption; it reports view type 3, which the adapter renders with the
 * shop-group header layout filled from getText. Select and deselect do nothing because headers
 * cannot be selected. Parceling writes the type as an int, then the text; the manager reference is
 * not written.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;

public class ShoppingListHeaderShopGroup implements ShoppingListItem {

    private String text;
    private ShoppingListManager shoppingList;

    public ShoppingListHeaderShopGroup(String text, ShoppingListManager shoppingList) {
        this.text = text;
        this.shoppingList = shoppingList;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int getViewType() {
        // Must stay 3 to match the adapter's shop-group case.
        return 3;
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

    public static final Parcelable.Creator<ShoppingListHeaderShopGroup> CREATOR = new Parcelable.Creator<ShoppingListHeaderShopGroup>() {
        public ShoppingListHeaderShopGroup createFromParcel(Parcel in) {
            return new ShoppingListHeaderShopGroup(in);
        }

        public ShoppingListHeaderShopGroup[] newArray(int size) {
            return null;
        }
    };

    private ShoppingListHeaderShopGroup(Parcel in) {
        // Skips the type tag so the next read is the text, in the order writeToParcel used.
        in.readInt();
        this.text = in.readString();
    }

}
