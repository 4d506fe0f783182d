/*
 * Holds the user's own shopping items as one section: row 0 is a header built on each getItem
 * call, and rows 1 onward are the items. A new section starts with one item. Name and items go to
 * and from a Parcel, but the listener does not, so setListener or setItems must attach one after
 * reading. removeItem takes section rows, while renumber reports positions in the listener's whole
 * list.
 */
package com.torsavo.miasmat.dao.shoppinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListHeaderUserDefinedItems;
import com.torsavo.miasmat.gui.fragments.shoppinglist.ShoppingListItem;
import com.torsavo.miasmat.gui.fragments.shoppinglist.UserDefinedShoppingListItem;

import java.util.ArrayList;

/**
 * A {@link Parcelable} wrapper for a user defined section in the shopping list.
 */

public class UserDefinedSection extends BaseSection {

    private ArrayList<UserDefinedShoppingListItem> items;

    public UserDefinedSection(String name, ShoppingListManager listener) {
        this.name = name;
        items = new ArrayList<>(10);
        this.listener = listener;
        // Starts with one item, so a new section has two rows and still counts as empty.
        addItem(new UserDefinedShoppingListItem(listener));
    }

    public UserDefinedSection(ShoppingListManager listener) {
        this("Andre varer", listener);
    }

    public void addItem(UserDefinedShoppingListItem item) {
        items.add(item);
    }

    public void removeItem(int position) {
        // position is a section row and row 0 is the header, so row 2 removes items[1].
        items.remove(position - 1);
    }

    /**
     * Lists the last count = items.size() + 1 positions of the listener's list. Example: listener
     * count 12 and 3 items give count 4, start 8 and positions 8 to 11.
     */
    public void renumber() {
        int count = items.size() + 1;
        int startIndex = listener.getItemCount();
        startIndex = startIndex - count;
        int[] positions = new int[count];
        for (int i = 0; i < count; ++i) {
            positions[i] = startIndex++;
        }
        listener.onItemsChanged(positions);
    }

    @Override
    public void setListener(ShoppingListManager listener) {
        this.listener = listener;
        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                UserDefinedShoppingListItem item = items.get(i);
                // Each item gets the new listener too.
                item.setShoppingList(listener);
            }
        }
    }

    public ArrayList<UserDefinedShoppingListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<UserDefinedShoppingListItem> items, ShoppingListManager shoppingList) {
        // The given list is kept, not copied.
        this.items = items;
        this.listener = shoppingList;
        for (UserDefinedShoppingListItem item : this.items) {
            item.setShoppingList(listener);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        UserDefinedShoppingListItem[] array = new UserDefinedShoppingListItem[items.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = items.get(i);
        }
        parcel.writeTypedArray(array, flags);
    }

    @Override
    public void selectAll() {
        for (UserDefinedShoppingListItem item : items) {
            // Inactive items are left as they are; deselectAll does the same.
            if (item.isActive()) {
                item.select();
            }
        }
    }

    @Override
    public void deselectAll() {
        for (UserDefinedShoppingListItem item : items) {
            if (item.isActive()) {
                item.deselect();
            }
        }
    }

    UserDefinedSection(Parcel parcel) {
        name = parcel.readString();
        UserDefinedShoppingListItem[] array = parcel.createTypedArray(UserDefinedShoppingListItem.CREATOR);
        // The listener stays null here until setListener or setItems is called.
        items = new ArrayList<>(array.length);
        for (UserDefinedShoppingListItem element : array) {
            items.add(element);
        }
    }

    public static final Parcelable.Creator<UserDefinedSection> CREATOR
            = new Parcelable.Creator<UserDefinedSection>() {
        @Override
        public UserDefinedSection createFromParcel(Parcel in) {
            return new UserDefinedSection(in);
        }

        @Override
        public UserDefinedSection[] newArray(int size) {
            return new UserDefinedSection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ShoppingListItem getItem(int position) {
        if (position == 0) {
            // A new header object is made on every call.
            return new ShoppingListHeaderUserDefinedItems(name, listener);
        } else {
            return items.get(position - 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public boolean isEmpty() {
        // Two rows or fewer, meaning the header plus at most one item, count as empty.
        return getItemCount() <= 2;
    }

    @Override
    public boolean isAllSelected() {
        // An empty section is never all selected.
        return !isEmpty() && !hasUnselectedItems();
    }

    public boolean hasUnselectedItems() {
        if (!isEmpty()) {
            // Stops before the last item, so that item is never checked. Example: with 3 items,
            // only the first two are checked.
            for (int i = 0; i < items.size() - 1; ++i) {
                UserDefinedShoppingListItem item = items.get(i);
                if (!item.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
