package com.torsavo.miasmat.gui.fragments.shoppinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class UserDefinedItemEditText extends EditText {

    public UserDefinedItemEditText(Context context) {
        super(context);
    }

    public UserDefinedItemEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public UserDefinedItemEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Handles keys before the input method sees them. Back clears focus, and returning true marks
     * every event as handled.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }
        return true;
    }

}
