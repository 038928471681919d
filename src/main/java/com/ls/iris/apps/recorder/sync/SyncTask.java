package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

/**
 * Turns Drive sync on or off for one account in the framework's syncable and automatic-sync
 * states for the authority, and brings the installation's push channel in line with the sync
 * switch. Runs on the SyncSettings executor.
 */
final class SyncTask implements Runnable {

    private final Context context;
    private final InstallationHelper installationHelper;
    private final String authority;
    private final Account account;
    private final boolean enableSync;
    private final boolean allowDelay;

    SyncTask(Context context, InstallationHelper installationHelper, String authority, Account account,
             boolean enableSync, boolean allowDelay) {
        this.context = context;
        this.installationHelper = installationHelper;
        this.authority = authority;
        this.account = account;
        this.enableSync = enableSync;
        this.allowDelay = allowDelay;
    }

    @Override
    public void run() {
        ContentResolver.setIsSyncable(account, authority, enableSync ? 1 : 0);
        ContentResolver.setSyncAutomatically(account, authority, enableSync);
        // The installation's channel follows the sync switch, not the account: when the account
        // changes, the old one is disabled and the new one enabled, and the channel stays.
        if (SyncSettings.getInstance(context).isSyncEnabled()) {
            installationHelper.addSyncChannel();
        } else {
            installationHelper.removeSyncChannel();
        }
        if (enableSync && allowDelay) {
            // A newly enabled account gets a full sync: every flag, after a second.
            SyncUtils.requestSyncAfterDelayWithFlags(context, 1000, 511);
        }
    }
}
