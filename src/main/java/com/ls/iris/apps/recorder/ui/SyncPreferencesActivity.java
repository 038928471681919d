/*
 * Hosts the sync settings screen. On each resume it checks Play Services, reads the device's
 * Google accounts and puts either SyncPreferencesFragment (given those accounts) or
 * NoAccountsFragment into the content area. An action-bar switch mirrors the stored sync flag, is
 * enabled only when accounts exist, and forwards each toggle to the sync fragment. Back and Up
 * both make the fragment save its settings before leaving. When Play Services is unavailable, its
 * error dialog is shown, and cancelling that dialog finishes the activity.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.common.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SyncPreferencesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private AccountManager accountManager;
    private FragmentManager fragmentManager;
    private CompoundButton syncSwitch;
    /**
     * Keyed by account name and refilled only by a resume that finds accounts. onCreateOptionsMenu
     * uses its emptiness to enable the switch.
     */
    private Map<String, Account> accountsByName = new HashMap<>();

    private void showSyncFragment(ArrayList<Account> accounts) {
        // When a SyncPreferencesFragment is already shown, nothing happens, so a resume keeps the
        // existing fragment and its state. The accounts passed in are then ignored even if they
        // changed.
        Fragment syncFragment = fragmentManager.findFragmentById(android.R.id.content);
        if (syncFragment == null) {
            // commitAllowingStateLoss does not throw after the instance state has been saved. The
            // cost is that the transaction may be missing after a restore.
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, SyncPreferencesFragment.newInstance(this, accounts))
                    .commitAllowingStateLoss();
        } else if (!(syncFragment instanceof SyncPreferencesFragment)) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, SyncPreferencesFragment.newInstance(this, accounts))
                    .commitAllowingStateLoss();
        }
    }

    private void saveFragmentSettings() {
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment instanceof SyncPreferencesFragment) ((SyncPreferencesFragment) fragment).saveSettings();
    }

    private SyncPreferencesFragment findSyncFragment() {
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        return (fragment instanceof SyncPreferencesFragment) ? (SyncPreferencesFragment) fragment : null;
    }

    private void showNoAccountsFragment() {
        // Same rule as showSyncFragment: the fragment is added into an empty container, replaces
        // any other fragment, and is left alone if it is already a NoAccountsFragment.
        Fragment noAccountsFragment = fragmentManager.findFragmentById(android.R.id.content);
        if (noAccountsFragment == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, Fragment.instantiate(this, NoAccountsFragment.class.getName()))
                    .commitAllowingStateLoss();
        } else if (!(noAccountsFragment instanceof NoAccountsFragment)) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, Fragment.instantiate(this, NoAccountsFragment.class.getName()))
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 3 is the one passed to getErrorDialog in onResume. onResume runs again after
            // the result arrives and repeats the check, so there is nothing to do here.
            case 3: // Play Services error dialog
                break;
            default:
                // Every other request code goes to the sync fragment. Results are dropped when
                // that fragment isn't shown.
                SyncPreferencesFragment subFragment = findSyncFragment();
                if (subFragment != null) subFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Saving runs before super, which may finish the activity and destroy the fragment.
        // Because saveSettings sets a flag, the later call from the fragment's onDestroy writes
        // nothing again.
        saveFragmentSettings();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SyncPreferencesFragment subFragment = findSyncFragment();
        // With no sync fragment shown (no accounts, or a Play Services error), a toggle changes
        // nothing here.
        if (subFragment != null) subFragment.setSyncEnabled(isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers stay unset when the activity is already finishing during creation.
        if (!isFinishing()) {
            accountManager = AccountManager.get(this);
            fragmentManager = getFragmentManager();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_settings_sync, menu);

        // Get the switch as a CompoundButton
        syncSwitch = (CompoundButton) menu.findItem(R.id.activity_settings_sync_menu_switch).getActionView();

        // Restore its state and become its listener
        syncSwitch.setChecked(SyncSettings.getInstance(this).isSyncEnabled());
        // The listener is attached only after setChecked, so restoring the stored state does not
        // fire onCheckedChanged.
        syncSwitch.setOnCheckedChangeListener(this);

        // The user cannot enable sync if there are no accounts on the device
        if (accountsByName != null) {
            // If the menu is built before the first resume, the map is still empty and the switch
            // starts disabled. onResume enables it once accounts are found.
            syncSwitch.setEnabled(!accountsByName.isEmpty());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Persist the settings before navigating up
                saveFragmentSettings();
                // The settings must be saved before this call, because navigating up leaves the
                // activity.
                android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
                ActionLogger.log("Up");
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 means Play Services is available
        if (status == 0) {
            // Only accounts of the Google type are listed.
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length == 0) {
                // syncSwitch is null until the options menu is created. onCreateOptionsMenu then
                // sets the switch state from the map instead.
                if (syncSwitch != null) syncSwitch.setEnabled(false);
                showNoAccountsFragment();
            } else {
                if (syncSwitch != null) syncSwitch.setEnabled(true);
                // The map is cleared first, so accounts removed since the last resume do not
                // linger.
                accountsByName.clear();
                for (Account account : accounts) accountsByName.put(account.name, account);
                showSyncFragment(ArrayUtil.toArrayList(accounts));
            }
        } else {
            // We have no accounts given the play services error
            if (syncSwitch != null) syncSwitch.setEnabled(false);
            // Request code 3 brings the dialog's result back to onActivityResult, where it is
            // ignored.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 3);
            errorDialog.setOnCancelListener(new ErrorDialogCancelListener(this));
            // The dialog is not shown while the activity is finishing, since its window may
            // already be going away.
            if (!isFinishing()) errorDialog.show();
        }
    }

    /** Called when the user cancels the Play Services error dialog: without the services there is nothing to set */
    private static class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
        final SyncPreferencesActivity activity;

        ErrorDialogCancelListener(SyncPreferencesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Without Play Services the screen cannot offer any setting, so cancelling the dialog
            // leaves the screen.
            activity.finish();
        }
    }
}
