package com.ls.iris.apps.recorder.ui;

import android.preference.ListPreference;
import android.preference.Preference;

/** Called when the user taps on the select account preference we created previously */
class SyncPreferencesFragment$4 implements Preference.OnPreferenceClickListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$4(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // This listener runs after the list dialog has been shown. With a single account the
        // dialog is dismissed right away.
        if (fragment.accountNames.length == 1) {
            // There's only one account, so dismiss the single-button dialog

            ((ListPreference) preference).getDialog().dismiss();

        }
        return true;
    }
}
