/*
 * Shows a settings screen with one switch bound to the stored Firebase setting.
 */
package com.quadatec.futurehistory.ui.activities;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.quadatec.futurehistory.R;

/**
 * A screen where the user can change basic settings.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        super.setupToolbarTitle(getString(R.string.main_drawer_menu_settings));

        final SwitchCompat pushSwitch = findViewById(R.id.settings_switch_firebase);
        // The stored value is applied before the listener is attached, so setting it doesn't write
        // back; each later toggle is saved at once.
        pushSwitch.setChecked(getSettings().isFirebaseEnabled());
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> getSettings().setFirebaseEnabled(isChecked));
    }

}
