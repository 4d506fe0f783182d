/*
 * Callback that receives an allergen row's new checked state by list position.
 */
package com.torsavo.miasmat.gui.fragments.filterrecipes;

public interface AllergenCheckListener {

    void setAllergenChecked(int pos, boolean checked);
}
