/*
 * Flips a user-defined shopping list item between selected and unselected each time its row is
 * clicked, and brings the row's look in line. It tells the host through the view's context,
 * toggles strike-through on the text and panel, and swaps which of the two buttons is visible. The
 * item and both buttons are fixed at construction, so one listener serves exactly one row.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavo.miasmat.R;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListHost;
import com.torsavo.miasmat.util.TextFormatter;

/**
 * Toggles a user-defined item between selected (struck through, delete button shown) and
 * unselected (edit button shown).
 */
public class ShoppingListItemClickListener implements View.OnClickListener {

    private UserDefinedShoppingListItem item;

    private ImageView deleteButton, editButton;

    public ShoppingListItemClickListener(UserDefinedShoppingListItem item, ImageView editButton, ImageView deleteButton) {
        this.item = item;
        this.editButton = editButton;
        this.deleteButton = deleteButton;

    }

    @Override
    public void onClick(View v) {
        // Both views are looked up inside the clicked view, so the listener must be set on a view
        // that contains them.
        TextView text = (TextView) v.findViewById(R.id.mm_shopping_list_item_userDefinedItem_text);
        View panel = v.findViewById(R.id.mm_shopping_list_item_layout);
        // The view's context must implement ShoppingListHost. Deselecting reports onItemUnchecked,
        // selecting onItemChecked.
        if (item.isSelected()) {
            item.deselect();
            ((ShoppingListHost) v.getContext()).onItemUnchecked();
            TextFormatter.removeStrikeThrough(text, panel);
            // GONE rather than INVISIBLE, so the hidden button takes no space; after every click
            // exactly one of the two buttons is visible.
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else {
            item.select();
            ((ShoppingListHost) v.getContext()).onItemChecked();
            TextFormatter.applyStrikeThrough(text, panel);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }
}
