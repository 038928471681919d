package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.util.ChoiceDialog;
import com.ls.iris.common.util.ChoiceListener;
import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.NetworkUtils;
import com.ls.iris.common.ui.ProgressPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Preference screen for Drive sync: account, folder, and the Wi-Fi and charger limits. The account
 * and enabled flag are held in fields and written by saveSettings. Wi-Fi, charger and folder
 * changes are written immediately by their listeners.
 */
public final class SyncPreferencesFragment extends PreferenceFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    static final String TAG = Logger.makeTag(SyncPreferencesFragment.class);

    /**
     * Results for these codes come through the activity, which keeps code 3 for itself and
     * forwards all others. These codes must therefore stay different from 3.
     */
    private static final int REQUEST_CODE_RESOLVE_ERROR = 1;
    static final int REQUEST_CODE_GET_FOLDER = 2;

    static final String EXTRA_ACCOUNTS = "SyncPreferencesFragment.extras.ACCOUNTS";
    private static final String STATE_RESOLVING_ERROR = "SyncPreferencesFragment.state.mResolvingError";
    private static final String STATE_CONNECTING_ACCOUNT = "SyncPreferencesFragment.state.mConnectingAccount";

    // Preferences that hold references to the views we use to provide UI feedback
    private PreferenceGroup accountsCategory;
    /**
     * Package-private because the listener classes at the end of this class read or write these
     * fields.
     */
    Preference folderPref;
    private ListPreference accountPref;
    private CheckBoxPreference wifiOnlyPref;
    private CheckBoxPreference chargerOnlyPref;

    /** The account selected by the user in the pick account dialog */
    private Account selectedAccount;
    /**
     * The account we're currently trying to connect to. Might not be the currently selected account
     * (i.e., if the account has been selected but the connection attempt has failed or if the user has
     * selected another account). This is non-null while connecting to the account and non-null
     * after connecting.
     */
    private Account connectingAccount;
    private AccountCheckTask syncTask;
    SyncSettings syncSettings;
    GoogleApiClient apiClient;
    String[] accountNames;
    private boolean syncEnabled;
    /** true if the sync settings have been modified. Passed along when the settings are saved. */
    boolean pendingChanges;
    boolean resolvingError;
    /** If the previous settings have been stored in the sync settings */
    private boolean settingsSaved;
    /** If this isn't null, when the apiClient gets connected we will execute {@link #updateSyncFolder(DriveId)} */
    private DriveId pendingFolderId;
    /** If this isn't null, we have claimed {@link #apiClient} and are connecting to the account with this name */
    private String pendingAccountName;
    /**
     * Filled once in onCreate from the arguments. accountNames holds the same names in argument
     * order, and the listeners throw if a name is missing here.
     */
    final Map<String, Account> accountsByName = new HashMap<>();

    /**
     * The accounts travel as Parcelable arguments so the fragment gets them back when it is
     * recreated.
     */
    static Fragment newInstance(Context context, ArrayList<Account> accounts) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(EXTRA_ACCOUNTS, accounts);
        return Fragment.instantiate(context, SyncPreferencesFragment.class.getName(), extras);
    }

    /**
     * Replaces the sign-in entry with an account list preference. That preference is built once
     * and reused; later calls only update its value and summary. Its entries come from
     * accountNames, so account.name must be one of them for setValue to select it. Returns early
     * when detached.
     */
    private void showAccountPreference(Account account) {
        Context context = getActivity();
        if (context == null) return;

        String prefAccountsKey = context.getString(R.string.key_preference_sync_accounts);

        if (accountPref == null) {
            accountPref = new ListPreference(context);
            accountPref.setTitle(R.string.Google_Drive);
            accountPref.setKey(prefAccountsKey);
            accountPref.setEntries(accountNames);
            accountPref.setEntryValues(accountNames);

            accountPref.setOnPreferenceClickListener(new AccountClickListener(this));
            accountPref.setOnPreferenceChangeListener(new AccountChangeListener(this));
        }

        // Show the new preference
        setPrefsEnabled(syncEnabled);
        accountPref.setSummary(account.name);
        accountPref.setValue(account.name);
        accountPref.setEnabled(true);

        // Remove the sign in button if present
        removePreference(context.getString(R.string.key_preference_sync_sign_in));

        // Guards against adding the same preference twice when this is called again after a
        // reconnect.
        if (accountsCategory.findPreference(prefAccountsKey) == null) accountsCategory.addPreference(accountPref);
    }

    /**
     * Marks the name as pending first. While it is set, connectAccount calls with force false
     * start no AccountCheckTask.
     */
    void connectAccountByName(Account account, String name) {
        pendingAccountName = name;
        connectApiClient(account, true);
    }

    /**
     * Records the target account and starts an AccountCheckTask for it. Any unfinished task is
     * cancelled, so only the latest check reports back. This method does not create apiClient
     * itself.
     */
    private void connectAccount(Account account, boolean force) {
        connectingAccount = account;

        // When forced, drop any pending connection and the error resolution state
        if (force && (pendingAccountName != null)) {
            resolvingError = false;
            pendingAccountName = null;
        }

        // Since there's no pending connection, start a new one now
        if (pendingAccountName == null) {
            showSigningIn();

            if (syncTask != null) {
                if (syncTask.getStatus() != AsyncTask.Status.FINISHED) syncTask.cancel(true);
            }
            syncTask = new AccountCheckTask(this, account);
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void applySyncFolder(DriveId driveId) {
        pendingChanges = true;

        // The metadata is fetched now only when apiClient exists and is connected. Otherwise the id
        // waits for onConnected, which consumes pendingFolderId.
        if ((apiClient != null) && apiClient.isConnected()) {
            updateSyncFolder(driveId);
        } else {
            pendingFolderId = driveId;
        }
    }

    private void removePreference(String preferenceKey) {
        Preference preferenceToRemove = accountsCategory.findPreference(preferenceKey);
        if (preferenceToRemove != null) accountsCategory.removePreference(preferenceToRemove);
    }

    /**
     * Builds a client bound to account.name that reports back to this fragment through both
     * listener interfaces it implements.
     */
    private GoogleApiClient createApiClient(Account account) {
        return new GoogleApiClient.Builder(getActivity())
                .setAccountName(account.name)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * With abortExistingConnection, the old client is dropped and error resolution is reset so the
     * new account starts fresh. Otherwise an existing client is reused, even one built for another
     * account.
     */
    private void connectApiClient(Account account, boolean abortExistingConnection) {
        if (abortExistingConnection && (apiClient != null)) {
            resolvingError = false;
            apiClient.disconnect();
            apiClient = null;
        }

        if (apiClient == null) apiClient = createApiClient(account);
        // connect() is skipped while connecting or connected, so repeated calls on the same client
        // do not call it again.
        if (!apiClient.isConnecting() && !apiClient.isConnected()) apiClient.connect();
    }

    /**
     * Fetches the metadata of the given folder so that it's stored as the sync folder and its name
     * is shown to the user.
     */
    private void updateSyncFolder(DriveId driveId) {
        if (!apiClient.isConnected()) {
            Logger.debug(TAG, "updateSyncFolder() GoogleApiClient disconnected. Aborting.");
            return;
        }

        DriveFolder result = Drive.DriveApi.getFolder(apiClient, driveId);

        // The check is repeated after building the request. When either check fails, nothing is
        // stored, and onConnected still clears pendingFolderId afterwards.
        if (!apiClient.isConnected()) {
            Logger.debug(TAG, "updateSyncFolder() GoogleApiClient disconnected. Aborting.");
            return;
        }

        result.getMetadata(apiClient).setResultCallback(new FolderMetadataCallback(this, driveId));
    }

    /**
     * @param enabled If true, the folder preference and the network policy controls will be enabled.
     *                Otherwise they will be disabled.
     */
    private void setPrefsEnabled(boolean enabled) {
        // Only valid after onCreate has looked these preferences up; before that the fields are
        // null.
        folderPref.setEnabled(enabled);
        wifiOnlyPref.setEnabled(enabled);
        chargerOnlyPref.setEnabled(enabled);
    }

    /**
     * Dependent preferences are disabled even when detached, because setPrefsEnabled runs before
     * the context check. Shows a clickable sign-in entry in place of the account list, reusing an
     * existing entry with the same key.
     */
    final void showSignIn() {
        setPrefsEnabled(false);
        Context context = getActivity();
        if (context == null) return;

        removePreference(context.getString(R.string.key_preference_sync_accounts));
        String key = context.getString(R.string.key_preference_sync_sign_in);
        ProgressPreference signIn = (ProgressPreference) accountsCategory.findPreference(key);
        if (signIn == null) {
            signIn = new ProgressPreference(context);
            signIn.setKey(key);
            signIn.setTitle(R.string.Google_Drive);
            accountsCategory.addPreference(signIn);
        }
        signIn.setOnPreferenceClickListener(signInClickListener);
        signIn.setSummary(R.string.Sign_in);
        signIn.setInProgress(false);
    }

    /**
     * Same entry as showSignIn, but not clickable and in progress while AccountCheckTask runs.
     */
    private void showSigningIn() {
        Context context = getActivity();
        if (context == null) return;

        removePreference(context.getString(R.string.key_preference_sync_accounts));
        String key = context.getString(R.string.key_preference_sync_sign_in);
        ProgressPreference signIn = (ProgressPreference) accountsCategory.findPreference(key);
        if (signIn == null) {
            signIn = new ProgressPreference(context);
            signIn.setKey(key);
            signIn.setTitle(R.string.Google_Drive);
            accountsCategory.addPreference(signIn);
        }
        signIn.setOnPreferenceClickListener(null);
        signIn.setSummary(R.string.Signing_in);
        signIn.setInProgress(true);
    }

    private final Preference.OnPreferenceClickListener signInClickListener = new SignInClickListener(this);

    /**
     * Pops a dialog (or nothing, if there's only one account) asking the user to select one of the device's
     * Google accounts. If the user selects an account, it will connect to it.
     */
    void pickAccount() {
        // With exactly one account no dialog is shown and that account is connected directly. An
        // empty accountNames falls through to the dialog branch.
        if (accountNames.length == 1) {
            Account account = accountsByName.get(accountNames[0]);
            if (account == null) throw new RuntimeException("mAccounts varies with mAccountNames");
            connectAccount(account, true);

        } else {
            // Ask the user to select a Google account
            Activity activity = getActivity();
            if (!activity.isFinishing()) {
                ChoiceDialog.create(activity, R.string.Account, accountNames,
                        new AccountChoiceListener(this))
                        .show();
            }
        }
    }

    /**
     * Connection failure. showSignIn always runs. resolvingError allows only one resolution flow
     * at a time; it is cleared by onActivityResult, the dismiss listener in
     * ErrorDialogDismissListener, and forced reconnects.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The connection has failed so go back to the initial sign in screen

        pendingAccountName = null;
        showSignIn();
        Activity activity = getActivity();
        if ((activity == null) || resolvingError) return;

        resolvingError = true;
        if (result.hasResolution()) {
            try {
                // The outcome returns with REQUEST_CODE_RESOLVE_ERROR through the activity's
                // onActivityResult.
                result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException ex) {
                apiClient.connect(); // The error couldn't be resolved. Retry the connection
            }
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, REQUEST_CODE_RESOLVE_ERROR);
            errorDialog.setOnDismissListener(new ErrorDialogDismissListener(this));
            errorDialog.show();
        }
    }

    /**
     * Errors with a user intent clear selectedAccount, so onResume and setSyncEnabled do not
     * reconnect to it on their own. Other errors show a toast. When offline it says a connection
     * is required; for IOException it shows the plain network error; anything else adds the
     * exception message.
     */
    void showConnectionError(Exception exception) {
        Logger.debug(TAG, "Connection failed: " + exception);

        Activity activity = getActivity();
        showSignIn();
        if (activity == null) return;

        if (exception instanceof UserRecoverableAuthException) {
            // The error can be resolved by the user through the intent it carries
            selectedAccount = null;
            Intent intent = ((UserRecoverableAuthException) exception).getIntent();
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            Toast.makeText(activity,
                    NetworkUtils.isConnected(activity) ? (exception instanceof IOException) ?
                            activity.getText(R.string.Network_error_) :
                            TextUtils.concat(activity.getText(R.string.Network_error_), ": ", exception.getMessage())
                            :
                            activity.getText(R.string.Internet_connection_is_required),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Called from the activity's switch and from onViewCreated. Dependent preferences are enabled
     * only while sync is on and no sign-in entry is shown. Turning sync on reconnects only when
     * resumed and an account is remembered. Turning it off drops the client, cancels the check and
     * returns to sign-in.
     */
    void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;

        Preference root = getPreferenceScreen();

        if (root != null) {
            root.setEnabled(enabled);
            setPrefsEnabled(enabled && (findPreference(getString(R.string.key_preference_sync_sign_in)) == null));
        }

        if (enabled) {
            if (isResumed() && (selectedAccount != null)) connectAccount(selectedAccount, false);
        } else {
            if (apiClient != null) apiClient.disconnect();
            if (syncTask != null) syncTask.cancel(true);
            pendingAccountName = null;
            showSignIn();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // We don't show to the user a loading dialog. Instead, the different views in the UI react to the
        // connection - showAccountPreference, showConnectionError methods.
    }

    /**
     * selectedAccount is assigned here and in onCreate, and cleared in showConnectionError. An
     * account picked but never connected is therefore not saved.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // The client is now connected to the currently selected account

        if (connectingAccount == null) throw new RuntimeException("onConnected(): mConnectingAccount should not be null");

        // Now that we're connected to the account, store it so we work with it by default
        selectedAccount = connectingAccount;

        showAccountPreference(connectingAccount);

        // Folder chosen before the client was usable, deferred by applySyncFolder.
        if (pendingFolderId != null) {
            updateSyncFolder(pendingFolderId);
            pendingFolderId = null;
        }
    }

    /**
     * Writes the account and enabled flag once per attach. The Back, Up and onDestroy paths all
     * call this, and only the first call writes. pendingChanges is passed along unchanged.
     */
    void saveSettings() {
        if (!settingsSaved) {
            syncSettings.setSyncAccount(selectedAccount, pendingChanges);
            syncSettings.setSyncEnabled(syncEnabled, pendingChanges);
        }
        settingsSaved = true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case REQUEST_CODE_RESOLVE_ERROR:
                // Cleared for every outcome, so a cancelled resolution still lets the next failure
                // start a new one.
                resolvingError = false;

                if (result == Activity.RESULT_OK) {
                    pendingChanges = true;

                    // The error was resolved, so reconnect, creating a client for the
                    // connecting account if there's none
                    if (apiClient != null) apiClient.disconnect();
                    // An existing client is reused after disconnect(). A new one is built only when none
                    // exists, which requires connectingAccount.
                    if (apiClient == null) {
                        if (connectingAccount == null) throw new RuntimeException("onActivityResult(REQUEST_CODE_RESOLVE_ERROR): mConnectingAccount should not be null.");

                        apiClient = createApiClient(connectingAccount);
                    }
                    apiClient.connect();
                }
                break;

            case REQUEST_CODE_GET_FOLDER:
                if (result == Activity.RESULT_OK) {
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    // A response without a drive id is ignored.
                    if (driveId != null) applySyncFolder(driveId);
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Re-attaching lets the next saveSettings call write again.
        settingsSaved = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // Arguments always come from newInstance; missing ones are treated as a programming error.
        if (extras == null) throw new IllegalArgumentException("No arguments supplied");

        Context context;
        // When detached, this returns before the preferences load, leaving those fields null.
        if ((context = getActivity()) == null) {
            Logger.debug(TAG, "getActivity() returned null in Fragment onCreate()");
            return;
        }

        // Grab the accounts, save them and store their names for later use
        ArrayList<Account> accounts = extras.getParcelableArrayList(EXTRA_ACCOUNTS);

        accountNames = new String[accounts.size()];
        for (int i = 0; i < accountNames.length; i++) {
            Account account = accounts.get(i);
            accountsByName.put(account.name, account);
            accountNames[i] = account.name;
        }

        addPreferencesFromResource(R.xml.pref_sync);

        syncSettings = SyncSettings.getInstance(context);

        accountsCategory = (PreferenceGroup) findPreference(context.getString(R.string.key_preference_category_sync_accounts));

        wifiOnlyPref = (CheckBoxPreference) findPreference(context.getString(R.string.key_preference_sync_on_wifi_only));
        wifiOnlyPref.setChecked(syncSettings.isWifiOnly());
        wifiOnlyPref.setOnPreferenceChangeListener(new WifiOnlyChangeListener(this));

        chargerOnlyPref = (CheckBoxPreference) findPreference(context.getString(R.string.key_preference_sync_on_charger_only));
        chargerOnlyPref.setChecked(syncSettings.isOnChargerOnly());
        chargerOnlyPref.setOnPreferenceChangeListener(new ChargerOnlyChangeListener(this));

        folderPref = findPreference(getString(R.string.key_preference_sync_folder));
        SyncFolder folder = syncSettings.getSyncFolder();
        // With no stored folder, the summary shows SyncSettings.getEnvironmentName().
        folderPref.setSummary((folder != null) ? folder.name : SyncSettings.getEnvironmentName());
        folderPref.setOnPreferenceClickListener(new FolderClickListener(this));

        syncEnabled = syncSettings.isSyncEnabled();
        // A stored account that is no longer on the device yields null, which leads to the sign-in
        // entry.
        selectedAccount = accountsByName.get(syncSettings.getAccountName());
        if (selectedAccount == null) {
            // The user hasn't picked an account so we can't connect to Drive, we need
            // to display the "Sign-in" button
            showSignIn();
        } else {
            showAccountPreference(selectedAccount);
        }

        // Restore the user's state (if they're returning to this activity)
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

            // When creating this fragment we already show connectingAccount's appropiate UI (a "Sign in" button
            // or the spinner) so we don't need to update it here

            connectingAccount = savedInstanceState.getParcelable(STATE_CONNECTING_ACCOUNT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (apiClient != null) apiClient.disconnect();

        // Does nothing if Back or Up already saved during this attach.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reconnects only with sync on, a remembered account and a network. force false leaves a
        // pending connection in place.
        if (syncEnabled && (selectedAccount != null)) {
            if (NetworkUtils.isConnected(getActivity())) {
                connectAccount(selectedAccount, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
        // connectingAccount is persisted so onConnected and the resolve-error path still have an
        // account after recreation.
        outState.putParcelable(STATE_CONNECTING_ACCOUNT, connectingAccount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the stored flag, not the syncEnabled field. It runs here because setSyncEnabled
        // needs the preference screen.
        setSyncEnabled(syncSettings.isSyncEnabled());
    }

    /** Called when the user selects/unselects the Wi-Fi only preference checkbox */
    private static class WifiOnlyChangeListener implements Preference.OnPreferenceChangeListener {
        final SyncPreferencesFragment fragment;

        WifiOnlyChangeListener(SyncPreferencesFragment fragment) {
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

    /** Called when the user selects/unselects the charger only preference checkbox */
    private static class ChargerOnlyChangeListener implements Preference.OnPreferenceChangeListener {
        final SyncPreferencesFragment fragment;

        ChargerOnlyChangeListener(SyncPreferencesFragment fragment) {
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

    /** Called when the user taps on the "Drive folder" preference */
    private static class FolderClickListener implements Preference.OnPreferenceClickListener {
        final SyncPreferencesFragment fragment;

        FolderClickListener(SyncPreferencesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Does nothing unless a client exists and is connected. The picker is limited to the folder
            // MIME type.
            if (fragment.apiClient != null && fragment.apiClient.isConnected()) {
                IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                        .setMimeType(new String[]{"application/vnd.google-apps.folder"}).build(fragment.apiClient);
                try {
                    // Started on the activity, so the result reaches the fragment only through
                    // SyncPreferencesActivity's forwarding.
                    fragment.getActivity().startIntentSenderForResult(intentSender, SyncPreferencesFragment.REQUEST_CODE_GET_FOLDER, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException exception) {
                    Logger.error(SyncPreferencesFragment.TAG, "Unable to send intent", exception);
                }
            }
            return true;
        }
    }

    /** Called when the user taps on the select account preference we created previously */
    private static class AccountClickListener implements Preference.OnPreferenceClickListener {
        final SyncPreferencesFragment fragment;

        AccountClickListener(SyncPreferencesFragment fragment) {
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

    /** Called when the user picks an account in the "Google Drive" account preference */
    private static class AccountChangeListener implements Preference.OnPreferenceChangeListener {
        final SyncPreferencesFragment fragment;

        AccountChangeListener(SyncPreferencesFragment fragment) {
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
            fragment.connectAccount(newAccount, true);

            // Returning false keeps the stored value unchanged. Only the summary changes until
            // onConnected shows the connected account.
            return false;
        }
    }

    /** Called when the user picks the account to sync with */
    private static class AccountChoiceListener implements ChoiceListener {
        final SyncPreferencesFragment fragment;

        AccountChoiceListener(SyncPreferencesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChoiceSelected(String accountName) {
            Account account = fragment.accountsByName.get(accountName);
            // Throws when the chosen name is missing from accountsByName.
            if (account == null) throw new RuntimeException("mAccounts varies with mAccountNames");

            // force true drops any pending connection and restarts the account check for the chosen
            // account.
            fragment.connectAccount(account, true);
        }
    }

    private static class FolderMetadataCallback implements ResultCallback<DriveResource.MetadataResult> {
        final SyncPreferencesFragment fragment;

        final DriveId driveId;

        FolderMetadataCallback(SyncPreferencesFragment fragment, DriveId driveId) {
            this.fragment = fragment;
            this.driveId = driveId;
        }

        @Override
        public void onResult(DriveResource.MetadataResult result) {
            // Nothing is stored unless the metadata was read.
            if (result.getStatus().isSuccess()) {
                String name = result.getMetadata().getTitle();
                // A null name becomes "" so the summary and SyncFolder always get a string.
                if (name == null) name = "";

                String resourceId = driveId.getResourceId();
                // A DriveId without a resource id is skipped, since the SyncFolder is built from that
                // id.
                if (resourceId == null) {
                    Logger.debug(SyncPreferencesFragment.TAG, "updateSyncFolder() DriveId has no resource id. Skipping.");
                } else {
                    // Create a SyncFolder with the resource ID and the name
                    SyncFolder syncFolder = new SyncFolder(resourceId, name);
                    // Store it in the persistent repository and show it in the preferences UI
                    fragment.syncSettings.setSyncFolder(syncFolder);
                    fragment.folderPref.setSummary(name);
                }
            }
        }
    }

    /** Called when the user taps on the "Sign in" button */
    private static class SignInClickListener implements Preference.OnPreferenceClickListener {
        final SyncPreferencesFragment fragment;

        SignInClickListener(SyncPreferencesFragment fragment) {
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

    private static class ErrorDialogDismissListener implements DialogInterface.OnDismissListener {
        final SyncPreferencesFragment fragment;

        ErrorDialogDismissListener(SyncPreferencesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Lets the next connection failure start a new resolution once this dialog has closed.
            fragment.resolvingError = false;
        }
    }
}
