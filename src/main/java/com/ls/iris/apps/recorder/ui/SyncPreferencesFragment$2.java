package com.ls.iris.apps.recorder.ui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

/** Called when the user selects/unselects the charger only preference checkbox */
class SyncPreferencesFragment$2 implements Preference.OnPreferenceChangeListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$2(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Marks the settings as changed.
        fragment.pendingChanges = true;

        // Writes charger-only straight to SyncSettings and checks the box itself. Returning false
        // stops the preference from persisting the value on its own.
        boolean onChargerOnly = ((Boolean) newValue);
        fragment.syncSettings.setOnChargerOnly(onChargerOnly);
        ((CheckBoxPreference) preference).setChecked(onChargerOnly);

        return false;
    }
}
