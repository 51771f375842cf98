/*
 * Builds the settings screen entirely from the R.xml.settings preference layout, so each setting,
 * its key and its default live in that resource.
 */
package com.melrora.pspgames.assistance;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: edits the default SharedPreferences that GameBoard reads. */
public class GameBoardSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
