/*
 * Puts the sync account name and folder into the given Parse installation and saves it through
 * InstallationHelper when run.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

/**
 * Overwrites sync_account and sync_folder together and saves synchronously on the executor thread.
 */
final class UpdateAccountAndFolderTask implements Runnable {

    private final ParseInstallation installation;
    private final String accountName;
    private final String folder;

    UpdateAccountAndFolderTask(ParseInstallation installation, String accountName, String folder) {
        this.installation = installation;
        this.accountName = accountName;
        this.folder = folder;
    }

    @Override
    public void run() {
        // Both keys are put before the single save, so they are sent together.
        installation.put("sync_account", accountName);
        installation.put("sync_folder", folder);
        InstallationHelper.saveInstallation(installation, false);
    }
}
