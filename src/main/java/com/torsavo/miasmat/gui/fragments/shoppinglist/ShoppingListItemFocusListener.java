/*
 * Commits the text typed into a user-defined item's edit field when the field loses focus or the
 * keyboard sends Enter or Done. Both paths go through commitText, which stores the text on the
 * item at once and posts the list update to a Handler. The update runs after the current event has
 * finished. In that posted step, the item's pending-focus flag decides between clearing the flag
 * and adding a new user item at the stored position, then scrolling the host to the end. Either
 * way, the manager is then told the item at that position changed.
 */
package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torsavo.miasmat.dao.shoppinglist.ShoppingListHost;
import com.torsavo.miasmat.dao.shoppinglist.ShoppingListManager;

public class ShoppingListItemFocusListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private UserDefinedShoppingListItem item;

    /**
     * Fixed at construction and used both for addUserItem and for onItemChanged.
     */
    private int position;

    public ShoppingListItemFocusListener(UserDefinedShoppingListItem item, int position) {
        this.item = item;
        this.position = position;

    }

    /**
     * Nothing is committed when the item is already active or when the text is blank after
     * trimming. The untrimmed text is stored.
     */
    private void commitText(final UserDefinedItemEditText myEditText) {
        if (!item.isActive()) {
            String text = myEditText.getText().toString();
            if (!text.trim().isEmpty()) {
                item.setText(text);
                final ShoppingListManager shoppingList = item.getShoppingList();
                // A Handler built with no arguments posts to the looper of the calling thread,
                // here the thread delivering the focus or editor event.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (item.isPendingFocus()) {
                            item.setPendingFocus(false);
                        } else {
                            shoppingList.addUserItem(position);
                            Context context = myEditText.getContext();
                            if (context instanceof ShoppingListHost) {
                                ((ShoppingListHost) context).scrollShoppingListToEnd();
                            }
                        }
                        shoppingList.onItemChanged(position);
                    }
                });
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            // The cast requires the listener to be attached only to a UserDefinedItemEditText.
            commitText((UserDefinedItemEditText) v);
        }
        // Returning false leaves the action unconsumed, so the editor's default handling, such as
        // closing the keyboard on Done, still runs.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus is ignored; only losing it commits.
        if (!hasFocus) {

            commitText((UserDefinedItemEditText) v);
        }
    }
}
