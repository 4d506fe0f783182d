/*
 * Click handler for one allergen checkbox. Each click flips its own copy of the checked state and
 * passes the new value, with the row position, to the listener.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

import android.view.View;

public class AllergenClickListener implements View.OnClickListener {

    private int position;
    private boolean checked;
    private AllergenCheckListener listener;

    public AllergenClickListener(int position, boolean checked, AllergenCheckListener listener) {
        this.position = position;
        this.checked = checked;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        listener.setAllergenChecked(position, checked);
    }
}
