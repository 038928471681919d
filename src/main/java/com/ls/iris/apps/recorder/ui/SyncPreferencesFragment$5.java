package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.preference.Preference;

/** Called when the user picks an account in the "Google Drive" account preference */
class SyncPreferencesFragment$5 implements Preference.OnPreferenceChangeListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$5(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String newAccountName = (String) newValue;
        Account newAccount = fragment.accountsByName.get(newAccountName);
        // Throws when the chosen name is missing from accountsByName.
        if (newAccount == null) throw new RuntimeException("mAccounts varies with mAccountNames");

        preference.setSummary(newAccountName);

        if (fragment.apiClient != null) fragment.apiClient.disconnect(); // Disconnect from the old account
        fragment.resolvingError = false;
        fragment.pendingChanges = true;
        SyncPreferencesFragment.access$600(fragment, newAccount, true);

        // Returning false keeps the stored value unchanged. Only the summary changes until
        // onConnected shows the connected account.
        return false;
    }
}
