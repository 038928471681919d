/*
 * Runnable that stores the given folder id in sync_folder, then saves synchronously with a
 * saveEventually fallback on failure.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

final class UpdateFolderTask implements Runnable {

    private final ParseInstallation installation;
    private final String folder;

    UpdateFolderTask(ParseInstallation installation, String folder) {
        this.installation = installation;
        this.folder = folder;
    }

    @Override
    public void run() {
        installation.put("sync_folder", folder);
        InstallationHelper.saveInstallation(installation, false);
    }
}
