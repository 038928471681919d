package com.ls.iris.apps.recorder.ui;

import android.preference.Preference;

/** Called when the user taps on the "Sign in" button */
class SyncPreferencesFragment$8 implements Preference.OnPreferenceClickListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$8(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Marks the settings as changed before picking, so even a sign-in that ends on the same
        // account gets saved.
        fragment.pendingChanges = true;
        fragment.pickAccount();
        return true;
    }
}
