/*
 * Runnable that clears every push channel on the installation, not only the sync channel, then
 * saves it synchronously on the executor thread.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

import java.util.Collections;

final class RemoveChannelTask implements Runnable {

    private final ParseInstallation installation;

    RemoveChannelTask(ParseInstallation installation) {
        this.installation = installation;
    }

    @Override
    public void run() {
        installation.put("channels", Collections.emptyList());
        InstallationHelper.saveInstallation(installation, false);
    }
}
