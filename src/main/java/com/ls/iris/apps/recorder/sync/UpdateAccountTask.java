/*
 * Runnable that writes the given account name to sync_account and saves synchronously, falling
 * back to saveEventually if the save fails.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

final class UpdateAccountTask implements Runnable {

    private final ParseInstallation installation;
    private final String accountName;

    UpdateAccountTask(ParseInstallation installation, String accountName) {
        this.installation = installation;
        this.accountName = accountName;
    }

    @Override
    public void run() {
        installation.put("sync_account", accountName);
        InstallationHelper.saveInstallation(installation, false);
    }
}
