/*
 * Keeps the Parse installation's channels, sync_account and sync_folder in step with the app's
 * sync settings. A lazily created singleton owns the current installation and a one-thread FIFO
 * executor, and its constructor queues an init task. Each update method compares against the
 * installation's current value and queues a task only when the value differs. Because tasks run
 * one at a time in submit order, updates are applied after the init task.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.common.util.Logger;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.List;
import java.util.concurrent.ExecutorService;

public final class InstallationHelper {

    private static InstallationHelper instance;

    private final ParseInstallation installation;
    private final ExecutorService executor;

    /**
     * Keeps the application context, which is handed on to the init task.
     */
    public static synchronized InstallationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new InstallationHelper(context.getApplicationContext());
        }
        return instance;
    }

    static void saveInstallation(ParseInstallation installation, boolean async) {
        if (async) {
            // A failed background save is retried through saveEventually in
            // InstallationSaveCallback.
            installation.saveInBackground(new InstallationSaveCallback(installation));
        } else {
            try {
                // A blocking save, which callers run on the executor thread. On failure it falls
                // back to saveEventually, which queues the save for later.
                installation.save();
            } catch (ParseException e) {
                Logger.debug("InstallationHelper", "Failed to save installation account: " + e);
                installation.saveEventually();
            }
        }
    }

    private InstallationHelper(Context context) {
        installation = ParseInstallation.getCurrentInstallation();
        executor = new TimeoutThreadPoolExecutor("ParseComInstallationHelperThread-%d");

        executor.submit(new InstallationInitTask(context, installation));
    }

    public void addSyncChannel() {
        @SuppressWarnings("unchecked")
        final List<String> channels = (List<String>) installation.get("channels");
        // Reads the in-memory installation on the caller's thread, so a task that is queued but
        // has not run yet is not seen. A duplicate task then just writes the same list again.
        if (channels != null && channels.contains("channel_sync")) {
            return;
        }
        executor.submit(new AddChannelTask(installation));
    }

    public void updateSyncAccount(String accountName) {
        // accountName must not be null, because equals is called on it.
        if (accountName.equals(installation.get("sync_account"))) {
            return;
        }
        executor.submit(new UpdateAccountTask(installation, accountName));

    }

    public void updateSyncAccountAndFolder(String account, String folder) {
        // The call is skipped only when both values match; if either differs, one task writes
        // both.
        if (account.equals(installation.get("sync_account"))
                && folder.equals(installation.get("sync_folder"))) {
            return;
        }
        executor.submit(new UpdateAccountAndFolderTask(installation, account, folder));
    }

    public void removeSyncChannel() {
        @SuppressWarnings("unchecked")
        final List<String> channels = (List<String>) installation.get("channels");
        // Mirrors addSyncChannel and queues a task only when the sync channel is currently
        // present.
        if (channels == null || !channels.contains("channel_sync")) {
            return;
        }
        executor.submit(new RemoveChannelTask(installation));
    }

    public void updateSyncFolder(String folderId) {
        if (folderId.equals(installation.get("sync_folder"))) {
            return;
        }
        executor.submit(new UpdateFolderTask(installation, folderId));
    }
}
