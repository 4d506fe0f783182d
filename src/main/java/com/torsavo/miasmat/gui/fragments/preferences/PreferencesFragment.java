/*
 * Builds the settings screen from an XML preference resource, using one preference layout on
 * Lollipop and newer devices and a separate pre-Lollipop layout on older ones, chosen by the
 * running SDK level.
 */
package com.torsavo.miasmat.gui.fragments.preferences;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.torsavo.miasmat.R;

/**
 * Fragment for handling app preference screen
 */
public class PreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addPreferencesFromResource(R.xml.preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences_pre_lollipop);
        }
    }
}
