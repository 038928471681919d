package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;

import com.ls.iris.common.util.ChoiceListener;

/** Called when the user picks the account to sync with */
class SyncPreferencesFragment$6 implements ChoiceListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$6(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChoiceSelected(String accountName) {
        Account account = fragment.accountsByName.get(accountName);
        // Throws when the chosen name is missing from accountsByName.
        if (account == null) throw new RuntimeException("mAccounts varies with mAccountNames");

        // force true drops any pending connection and restarts the account check for the chosen
        // account.
        SyncPreferencesFragment.access$600(fragment, account, true);
    }
}
