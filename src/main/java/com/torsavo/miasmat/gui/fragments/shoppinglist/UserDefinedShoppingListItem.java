package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;

import org.json.JSONObject;

/**
 * Free-text row the user adds to the shopping list. Its view type is 6 while active (its text
 * entered) and 5 otherwise.
 */
public class UserDefinedShoppingListItem implements ShoppingListItem {

    private String text = "";
    private boolean active = false;
    private boolean pendingFocus = false;
    private boolean selected = false;

    private ShoppingListManager shoppingList;

    /**
     * Reads in the order writeToParcel writes: text, then active, pendingFocus and selected as
     * one byte each. The manager is not parceled and must be set again with setShoppingList.
     */
    UserDefinedShoppingListItem(Parcel in) {
        this.text =         in.readString();
        this.active =      in.readByte() != 0;
        this.pendingFocus = in.readByte() != 0;
        this.selected =     in.readByte() != 0;
    }

    public UserDefinedShoppingListItem(ShoppingListManager manager) {
        deactivate();
        this.shoppingList = manager;
    }

    /**
     * Only format version 1 is read. Any other version yields an empty, unselected, inactive
     * item. In version 1 a missing isActive key counts as active.
     */
    public UserDefinedShoppingListItem(JSONObject obj, int version) {
        switch (version) {
            case 1:
                this.text =             obj.optString("text");
                this.active =          obj.optBoolean("isActive", true);
                this.selected =         obj.optBoolean("selected");
                this.pendingFocus =     false;
                return;

            default:
                this.text = "";
                this.active = false;
                this.selected = false;
                return;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return this.text;
    }

    public void setShoppingList(ShoppingListManager shoppingList) {
        this.shoppingList = shoppingList;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.text);
        out.writeByte((byte) (this.active ? 1 : 0));
        out.writeByte((byte) (this.pendingFocus ? 1 : 0));
        out.writeByte((byte) (this.selected ? 1 : 0));
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Setting the text also makes the item active, which switches the view type to 6.
     */
    public void setText(String text) {
        this.active = true;
        this.text = text;
    }

    public void deactivate() {
        this.active = false;
    }

    public void setPendingFocus(boolean b) {
        this.pendingFocus = b;
    }

    public boolean isPendingFocus() {
        return this.pendingFocus;
    }

    public ShoppingListManager getShoppingList() {
        return this.shoppingList;
    }

    @Override
    public void deselect() {
        this.selected = false;
    }

    @Override
    public int getViewType() {
        return isActive() ? 6 : 5;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void select() {
        this.selected = true;
    }

    public static final Parcelable.Creator<UserDefinedShoppingListItem> CREATOR = new Parcelable.Creator<UserDefinedShoppingListItem>() {
        public UserDefinedShoppingListItem createFromParcel(Parcel in) {
            return new UserDefinedShoppingListItem(in);
        }

        public UserDefinedShoppingListItem[] newArray(int size) {
            return new UserDefinedShoppingListItem[size];
        }
    };

}
