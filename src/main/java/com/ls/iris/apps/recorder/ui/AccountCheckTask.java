package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.ls.iris.apps.recorder.sync.DriveAuthenticator;

/**
 * Fetches a Drive token for the account off the main thread. Success connects the fragment's
 * client to the account; a failure is shown by the fragment.
 */
final class AccountCheckTask extends AsyncTask<Void, Void, Exception> {

    private final SyncPreferencesFragment fragment;
    private final Account account;
    private final Context context;

    AccountCheckTask(SyncPreferencesFragment fragment, Account account) {
        this.fragment = fragment;
        this.account = account;
        this.context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            DriveAuthenticator.createDriveCredential(context, account).getToken();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            fragment.connectAccountByName(account, account.name);
        } else {
            fragment.showConnectionError(error);
        }
    }
}
