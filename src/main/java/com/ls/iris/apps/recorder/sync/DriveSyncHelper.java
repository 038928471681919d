/*
 * Runs one Drive sync pass. Categories always sync first. Then each recording step runs only if
 * its bit is set in SyncSettings, and its bit is cleared only after that step succeeds, so a
 * failed step is retried on a later pass. A category failure or a failed pull from remote returns
 * false at once. The other steps keep going after a failure and only make the result false. Drive
 * client, account, folder id and SyncResult come from inherited getters.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.google.api.services.drive.model.File;
import com.ls.iris.common.util.Logger;

/**
 * Syncs categories and then recordings with Google Drive according to the pending sync flags.
 */
final class DriveSyncHelper extends SyncHelperBase {

    DriveSyncHelper(Context context) {
        super(context);
    }

    /**
     * 0x3f is the low six bits, the ones runSync checks (1, 2, 4, 8, 16, 32). For example, flags
     * 64 gives false and 65 gives true.
     */
    public static boolean hasAnySyncFlag(int flags) {
        // any of the six sync flags
        return (flags & 0x3f) != 0;
    }

    @Override
    protected boolean runSync(File exportFile) {
        final SyncSettings syncSettings = SyncSettings.getInstance(context);

        final CategorySyncHelper categorySyncHelper =
                new CategorySyncHelper(context, getDriveService(), getAccount(), getSyncResult());

        // Categories sync on every pass whether or not bit 1 is set.
        boolean categorySyncResult = categorySyncHelper.sync(exportFile);
        if (!categorySyncResult) {
            Logger.debug("GoogleDriveSyncHelper", "Sync categories failed. Aborting.");
            return false;
        }

        // Bit 1 is cleared only after the category sync succeeded.
        syncSettings.clearSyncFlags(1);

        try {
            final RecordingSyncHelper recordingsSyncHelper =
                    new RecordingSyncHelper(context, getDriveService(), getAccount(), getFolderId(),
                            getSyncResult());

            // sync recordings

            boolean deletionsSyncResult = true;
            // The flags are read again before each step instead of being cached once per pass.
            if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 16)) {
                deletionsSyncResult = recordingsSyncHelper.syncDeletedRecordings();
                if (deletionsSyncResult) {
                    syncSettings.clearSyncFlags(16);
                } else {
                    // A failed deletion sync does not stop the pass; bit 16 stays set and the
                    // final result becomes false.
                    Logger.debug("GoogleDriveSyncHelper","Sync deleted recordings failed");
                }
            }

            boolean recordingsFromRemoteResult = true;
            if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 2)) {
                recordingsFromRemoteResult = recordingsSyncHelper.syncRecordingsFromRemote(exportFile);
                if (recordingsFromRemoteResult) {
                    syncSettings.clearSyncFlags(2);
                } else {
                    Logger.debug("GoogleDriveSyncHelper","Sync recordings from remote failed.");
                    // This return comes before the later steps and before the download and upload
                    // services are started.
                    return false;
                }
            }

            // A failure of any of the following steps makes the overall result false
            boolean stepResult;
            boolean stepsResult = true;
            if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 8)) {
                stepResult = recordingsSyncHelper.syncModifiedRecordings(exportFile);
                if (stepResult) {
                    syncSettings.clearSyncFlags(8);
                } else {
                    Logger.debug("GoogleDriveSyncHelper", "Sync modified recordings failed.");
                    stepsResult = false;
                }
            }

            if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 32)) {
                stepResult = recordingsSyncHelper.convertToRemoteOnly();
                if (stepResult) {
                    syncSettings.clearSyncFlags(32);
                } else {
                    Logger.debug("GoogleDriveSyncHelper","Sync convert recordings to remote only failed.");
                    stepsResult = false;
                }
            }

            if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 4)) {
                stepResult = recordingsSyncHelper.syncLocallyAddedRecordings();
                if (stepResult) {
                    syncSettings.clearSyncFlags(4);
                } else {
                    Logger.debug("GoogleDriveSyncHelper", "Sync recordings locally added failed");
                    stepsResult = false;
                }
            }

            // download and upload recording files
            context.startService(new Intent(context, RecordingsDownloadService.class));
            // Both services are started even when a later step failed, as long as the pass was not
            // aborted above.
            context.startService(new Intent(context, RecordingsUploadService.class));

            // Example: deletions fail and everything else succeeds, which gives false with only
            // bit 16 left set for the next pass.
            return stepsResult && recordingsFromRemoteResult && deletionsSyncResult;
        } catch (RemoteException e) {
            // Bit 1 was already cleared before this point, so the next pass will not retry on
            // account of it.
            getSyncResult().stats.numIoExceptions++;
            Logger.debug("GoogleDriveSyncHelper","Failed creating RecordingSyncHelper: " + e);
            return false;
        }
    }
}
