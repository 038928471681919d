/*
 * A base preference fragment that manages a Google API client for the Drive API and an OAuth2
 * credential for one account chosen from those passed in its arguments. onCreate loads those
 * accounts into a name map and a name array, and restores the selected account and error flag
 * saved by onSaveInstanceState. selectAccount records the account and builds the credential.
 * reconnect then connects the client for that recorded account. A user-recoverable auth error
 * launches its resolution screen, and a successful return re-selects the account. Any running task
 * is cancelled in onStop and onDestroy, and the client is disconnected only in onDestroy.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceFragment;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractGoogleApiPreferenceFragment extends PreferenceFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String tag = Logger.tagFor(AbstractGoogleApiPreferenceFragment.class);

    /**
     * Lets onActivityResult recognise the return from the screen launched by showError.
     */
    private static final int REQUEST_CODE_RESOLVE_ERROR = 10;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore in onCreate.
     */
    private static final String KEY_RESOLVING_ERROR = "SyncPreferencesFragment.state.mResolvingError";
    private static final String KEY_CONNECTING_ACCOUNT = "SyncPreferencesFragment.state.mConnectingAccount";

    /**
     * Argument key under which onCreate expects a Parcelable list whose items are Account objects.
     */
    private static final String KEY_ACCOUNTS = "SyncPreferencesFragment.extras.ACCOUNTS";

    /**
     * Filled in onCreate in argument order, alongside accountNames. With duplicate names, the map
     * keeps the last Account while the array keeps every entry.
     */
    private final Map<String, Account> accountsByName = new HashMap<String, Account>();

    private String[] accountNames;

    private GoogleApiClient apiClient;
    private GoogleAccountCredential credential;

    /**
     * Most recently selected account. It is saved across recreation, and reconnect requires it to
     * be non-null.
     */
    private Account connectingAccount;

    private GoogleApiTask task;

    /**
     * Cleared by selectAccount, by a forced connect and by dismissing the error dialog; it is also
     * saved and restored with the instance state.
     */
    boolean resolvingError;

    private GoogleApiClient createApiClient(Account account) {

        // The client is bound to the account's name, the Drive API and the file scope, and this
        // fragment receives both its connection callbacks and its failures.
        return new GoogleApiClient.Builder(getActivity())
                .setAccountName(account.name)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void cancelTask() {

        // Only a task in the RUNNING state is cancelled, with interruption allowed; a pending or
        // finished task is left alone.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }

    private GoogleAccountCredential createCredential(Account account) {

        // The credential requests a single OAuth2 scope, separate from the scope given to the API
        // client.
        final Collection<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive");

        return GoogleAccountCredential.usingOAuth2(getActivity(), scopes).setSelectedAccountName(account.name);
    }

    private void connect(Account account, boolean force) {

        // Forcing throws away any existing client, connected or not. Without force, an existing
        // client is reused even when it was built for a different account. For example, a client
        // built for account A stays in use after a later call for account B.
        if (force && apiClient != null) {
            resolvingError = false;
            apiClient.disconnect();
            apiClient = null;
        }

        if (apiClient == null)
            apiClient = createApiClient(account);

        // Skipping a client that is already connecting or connected keeps repeated calls from
        // starting overlapping connections.
        if (!apiClient.isConnecting() && !apiClient.isConnected())
            apiClient.connect();
    }

    protected void selectAccount(Account newAccount, boolean force) {

        connectingAccount = newAccount;
        resolvingError = false;

        // The credential is rebuilt only on the first selection or when forced. Otherwise it keeps
        // the earlier account's name even though connectingAccount has changed. This method does
        // not connect.
        if (credential == null || force)
            credential = createCredential(newAccount);
    }

    void showError(Exception e) {

        // Does nothing when the fragment is detached, since both the dialog and
        // startActivityForResult need an attached activity.
        if (isAdded()) {

            if (e instanceof UserRecoverableAuthException) {
                startActivityForResult(((UserRecoverableAuthException)e).getIntent(), REQUEST_CODE_RESOLVE_ERROR);
            }
            else {

                final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                final String message = e.getMessage();
                // A null or empty message shows the generic text as the body. Otherwise the
                // generic text becomes the title and the exception message the body.
                if (message == null || message.isEmpty())
                    b.setMessage(R.string.Failed_to_authorise);
                else
                    b.setTitle(R.string.Failed_to_authorise).setMessage(message);

                b.setPositiveButton(android.R.string.ok, null);

                final Dialog d = b.create();

                d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resolvingError = false;
                    }
                });

                d.show();
            }
        }
    }

    void reconnect(String reason) {

        // Fails fast when no account has been selected. Never forces, so an existing client is
        // reused.
        if (connectingAccount == null)
            throw new IllegalStateException();

        connect(connectingAccount, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful resolution re-selects the account. A cancelled result leaves the state
        // unchanged.
        if (requestCode == REQUEST_CODE_RESOLVE_ERROR && resultCode == Activity.RESULT_OK) {

            if (connectingAccount != null) {

                selectAccount(connectingAccount, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Arguments are mandatory. Without them the fragment cannot know which accounts to offer.
        if (args == null)
            throw new IllegalArgumentException("No arguments supplied");

        // When no activity is attached, neither the accounts nor the saved state are loaded, so
        // accountNames stays null.
        if (getActivity() == null)
            Logger.log(tag, "getActivity() returned null in Fragment onCreate()");
        else {

            // Populate the accounts

            final ArrayList<Parcelable> accounts = args.getParcelableArrayList(KEY_ACCOUNTS);

            accountNames = new String[accounts.size()];

            for (int i = 0; i < accountNames.length; i++) {

                final Account account = (Account) accounts.get(i);
                accountsByName.put(account.name, account);
                accountNames[i] = account.name;
            }

            // Saved state is restored only after the accounts are loaded, and only on recreation.
            if (savedInstanceState != null) {
                resolvingError = savedInstanceState.getBoolean(KEY_RESOLVING_ERROR);
                connectingAccount = savedInstanceState.getParcelable(KEY_CONNECTING_ACCOUNT);
            }
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Cancels the task and disconnects the client. The field still points at the disconnected
        // client afterwards.
        cancelTask();
        if (apiClient != null)
            apiClient.disconnect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_RESOLVING_ERROR, resolvingError);
        outState.putParcelable(KEY_CONNECTING_ACCOUNT, connectingAccount);
    }

    @Override
    public void onStop() {

        super.onStop();
        // Stopping cancels a running task but leaves the client connected until onDestroy.
        cancelTask();
    }
}
