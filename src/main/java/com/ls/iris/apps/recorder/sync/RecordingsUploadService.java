package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;

import com.google.api.services.drive.Drive;
import com.ls.iris.common.util.Logger;

import java.io.IOException;

/**
 * Uploads the recordings that have no Drive copy yet into the sync folder of the sync account,
 * when sync may run. Started with an empty intent after a sync and at app start.
 */
public final class RecordingsUploadService extends IntentService {

    private static final String TAG = "RecordingsUpload";

    public RecordingsUploadService() {
        super("RecordingsUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SyncResult syncResult = new SyncResult();
        final DriveAuthenticator authenticator = SyncHelperBase.authenticateSyncAccount(this, syncResult);
        if (authenticator == null) {
            return;
        }
        final SyncSettings syncSettings = SyncSettings.getInstance(this);
        final Account account = SyncUtils.getAccountByName(this, syncSettings.getAccountName());
        final Drive drive = authenticator.getDriveService();
        final String folderId;
        try {
            folderId = SyncHelperBase.findSyncFolder(drive, syncSettings);
        } catch (IOException e) {
            Logger.debug(TAG, "Sync folder unavailable: " + e);
            return;
        }
        if (!RecordingsUploader.uploadPending(this, drive, folderId, account, syncResult)) {
            Logger.debug(TAG, "Some recordings were not uploaded");
        }
    }
}
