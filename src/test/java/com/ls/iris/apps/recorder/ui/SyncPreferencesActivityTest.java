/*
 * Drives the sync settings screen against accounts added to the shadow AccountManager and a local
 * Drive server. The content fragment changes with the state: with no account it is
 * NoAccountsFragment and the options-menu switch is disabled; otherwise it is a preference list.
 * Its sign-in row gives way to an account row after a successful sign-in and comes back when
 * sign-in fails or sync is switched off. Folder, wifi and charger choices go to SyncSettings at
 * once, but sync is only enabled and the account saved when the user presses back. The last test
 * restarts the process and checks that the saved values come back.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CompoundButton;

import com.google.android.gms.drive.PickerActivity;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.sync.DriveAuthenticator;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.utils.StartupConfig;
import com.ls.iris.standins.drive.DriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncPreferencesActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the test can take the activity through pause, stop and destroy
     * before a restart.
     */
    private ActivityController<SyncPreferencesActivity> controller;
    private SyncPreferencesActivity activity;

    private Account addAccount(String name) {
        // The account type is "com.google", the Google account type that the account picker and
        // Drive credentials work with.
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        return account;
    }

    private void open() {
        controller = Robolectric.buildActivity(SyncPreferencesActivity.class).setup();
        activity = controller.get();
        // The screen can load its state after setup, so the test waits for it before looking at
        // rows.
        Views.settle();
    }

    private PreferenceFragment fragment() {
        // The fragment is looked up by container id, not by tag, because the screen swaps between
        // different fragment classes in the same container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference row(int keyId) {
        return fragment().findPreference(activity.getString(keyId));
    }

    /** Taps the row as the user does, in the screen's list. */
    private void tap(int keyId) {
        Views.tap(fragment(), row(keyId));
        Views.settle();
    }

    private CompoundButton syncSwitch() {
        // The switch is the action view of an options-menu item, so it exists only once the menu
        // has been created by open().
        return (CompoundButton) shadowOf(activity).getOptionsMenu().findItem(R.id.activity_settings_sync_menu_switch).getActionView();
    }

    @Test
    public void withoutAnAccountTheScreenSaysSoAndSyncCannotBeSwitchedOn() {
        open();
        // With no accounts on the device, the container holds NoAccountsFragment instead of the
        // preference list.
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof NoAccountsFragment);
        assertFalse(syncSwitch().isEnabled());
    }

    @Test
    public void signsInPicksAFolderAndSavesTheSettingsOnBack() throws Exception {
        addAccount("work@example.com");
        Account home = addAccount("home@example.com");
        open();
        assertEquals(activity.getText(R.string.Sign_in), row(R.string.key_preference_sync_sign_in).getSummary());

        // Sync is switched on before signing in. Its stored state is not checked until back is
        // pressed.
        syncSwitch().setChecked(true);
        tap(R.string.key_preference_sync_sign_in);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Accounts were added work first, then home, so item 1 selects home, provided the dialog
        // lists accounts in the order they were added.
        shadowOf(choice).clickOnItem(1);
        Views.settle();
        // A successful sign-in removes the sign-in row and shows the chosen account in the
        // accounts row.
        assertNull(row(R.string.key_preference_sync_sign_in));
        assertEquals("home@example.com", row(R.string.key_preference_sync_accounts).getSummary());

        // The account's owner made the folder on Drive; the picker offers the account's folders
        DriveServer drive = DriveServer.start();
        // The property points the Drive client at the local server, and StartupConfig.load() reads
        // it again so it takes effect in this process.
        System.setProperty("recorder.drive.rootUrl", drive.rootUrl());
        StartupConfig.load();
        Drive owner = DriveAuthenticator.createDriveService(app, DriveAuthenticator.createDriveCredential(app, home));
        // The folder is created with the home account's own credential, so it is among the folders
        // the picker lists for that account.
        String folderId = owner.files().insert(new File().setTitle("Voice notes").setMimeType("application/vnd.google-apps.folder")).execute().getId();
        tap(R.string.key_preference_sync_folder);
        // The intent-sender request is captured now, because its request code must be passed back
        // with the picker's result.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The picker is built from the intent the app started, as the system would launch it.
        Activity picker = Robolectric.buildActivity(PickerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The picker loads the folder list in the background, so the test waits until its choice
        // dialog is showing.
        Views.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        drive.close();
        // onActivityResult is protected, so it is reached by reflection to hand the picker's
        // result code and intent back to the screen.
        Method onActivityResult = SyncPreferencesActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Views.settle();
        assertEquals("Voice notes", row(R.string.key_preference_sync_folder).getSummary());

        // Each tap flips its checkbox: wifi-only ends off and charger-only ends on, and both are
        // written to SyncSettings at once.
        tap(R.string.key_preference_sync_on_wifi_only);
        tap(R.string.key_preference_sync_on_charger_only);
        SyncSettings settings = SyncSettings.getInstance(app);
        assertFalse(settings.isWifiOnly());
        assertTrue(settings.isOnChargerOnly());
        assertEquals(folderId, settings.getSyncFolder().id);
        // The folder is already saved, but sync stays disabled until the screen is left.
        assertFalse(settings.isSyncEnabled());

        // Leaving by back saves the switch state and the signed-in account name.
        activity.onBackPressed();
        assertTrue(settings.isSyncEnabled());
        assertEquals(home.name, settings.getAccountName());

        // Reopened, the screen shows what was saved
        controller.pause().stop().destroy();
        // The old activity is fully torn down before the restart, so the next open() reads only
        // what was saved.
        newProcess.restart();
        open();
        assertTrue(syncSwitch().isChecked());
        assertEquals("home@example.com", row(R.string.key_preference_sync_accounts).getSummary());
        assertEquals("Voice notes", row(R.string.key_preference_sync_folder).getSummary());
        // Wifi-only comes back unchecked, matching the value saved before the restart.
        assertFalse(((CheckBoxPreference) row(R.string.key_preference_sync_on_wifi_only)).isChecked());
    }

    @Test
    public void aFailedSignInAndSwitchingSyncOffGoBackToSignIn() {
        Account only = addAccount("only@example.com");
        open();
        syncSwitch().setChecked(true);

        // The account leaves the device before its token is fetched
        AccountManager.get(app).removeAccountExplicitly(only);
        // The account vanished before its token was fetched, so sign-in fails and the sign-in row
        // stays with its "Sign in" summary.
        tap(R.string.key_preference_sync_sign_in);
        assertNotNull(row(R.string.key_preference_sync_sign_in));
        assertEquals(activity.getText(R.string.Sign_in), row(R.string.key_preference_sync_sign_in).getSummary());

        // The account is added back so the second sign-in attempt succeeds.
        shadowOf(AccountManager.get(app)).addAccount(only);
        tap(R.string.key_preference_sync_sign_in);
        assertNotNull(row(R.string.key_preference_sync_accounts));
        // Switching sync off returns the screen to the sign-in row and disables the folder row.
        syncSwitch().setChecked(false);
        Views.settle();
        assertNotNull(row(R.string.key_preference_sync_sign_in));
        assertFalse(row(R.string.key_preference_sync_folder).isEnabled());

        // Switched on again, it signs in to the account it had
        syncSwitch().setChecked(true);
        Views.settle();
        // The account chosen earlier is kept, so switching on again signs in to it without asking.
        assertEquals("only@example.com", row(R.string.key_preference_sync_accounts).getSummary());
    }
}
