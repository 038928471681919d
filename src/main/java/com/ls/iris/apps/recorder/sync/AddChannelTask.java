/*
 * Runnable that replaces the installation's channel list with the single sync channel, then saves
 * it synchronously on the executor thread that runs it.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

import java.util.Collections;

final class AddChannelTask implements Runnable {

    private final ParseInstallation installation;

    AddChannelTask(ParseInstallation installation) {
        this.installation = installation;
    }

    @Override
    public void run() {
        installation.put("channels", Collections.singletonList("channel_sync"));
        InstallationHelper.saveInstallation(installation, false);
    }
}
