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
     * Handles keys before the input method sees them. Back clears focus; every key then goes on to
     * the input method and the field as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
