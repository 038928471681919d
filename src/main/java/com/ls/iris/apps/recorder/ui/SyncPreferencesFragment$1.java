package com.ls.iris.apps.recorder.ui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

/** Called when the user selects/unselects the Wi-Fi only preference checkbox */
class SyncPreferencesFragment$1 implements Preference.OnPreferenceChangeListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$1(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Marks the settings as changed.
        fragment.pendingChanges = true;

        // Writes Wi-Fi-only straight to SyncSettings and checks the box itself. Returning false
        // stops the preference from persisting the value on its own.
        boolean wifiOnly = ((Boolean) newValue);
        fragment.syncSettings.setWifiOnly(wifiOnly);
        ((CheckBoxPreference) preference).setChecked(wifiOnly);

        return false;
    }
}
