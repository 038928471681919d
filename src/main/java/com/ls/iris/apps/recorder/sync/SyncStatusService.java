package com.ls.iris.apps.recorder.sync;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.common.util.Logger;

/**
 * Brings the library's sync bookkeeping in line with a change that happened outside it. Requests
 * are handled one at a time on the service's worker thread. Every write goes through the
 * sync-adapter form of the uri, so the provider neither queues sync flags for it nor records
 * deleted cloud ids.
 */
public final class SyncStatusService extends IntentService {
    private static final String logTag = Logger.tagFor(SyncStatusService.class);

    private static final String ACTION_UPDATE_STATUS = "com.ls.iris.apps.recorder.sync.action.UPDATE_STATUS";
    private static final String ACTION_FILE_DELETED = "com.ls.iris.apps.recorder.sync.action.FILE_DELETED";

    public SyncStatusService() {
        super("SyncStatusService");
    }

    /**
     * The sync account or folder changed: the cloud ids in the library belong to the old one, so
     * they are dropped and every row is marked as never synced.
     */
    public static void updateStatus(Context context) {
        context.startService(new Intent(ACTION_UPDATE_STATUS, null, context, SyncStatusService.class));
    }

    /**
     * The Drive copy of the recording at mediaUri is gone (404), so its row is removed.
     */
    public static void handleFileDeleted(Context context, Uri mediaUri) {
        context.startService(new Intent(ACTION_FILE_DELETED, mediaUri, context, SyncStatusService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_UPDATE_STATUS.equals(action)) {
            resetSyncStatus();
        } else if (ACTION_FILE_DELETED.equals(action)) {
            deleteRecording(intent.getData());
        } else {
            Logger.warn(logTag, "Unhandled action: " + action);
        }
    }

    private void resetSyncStatus() {
        final ContentResolver resolver = getContentResolver();

        final ContentValues recordingValues = new ContentValues(2);
        recordingValues.putNull("recording_cloud_id");
        recordingValues.put("recording_cloud_sync_status", SyncStatus.NOT_SYNCED.value);
        final int recordings = resolver.update(
                SyncAdapterUris.asSyncAdapterUri(Recordings.recordingsUri), recordingValues, null, null);

        final ContentValues tagValues = new ContentValues(2);
        tagValues.putNull("tag_cloud_id");
        tagValues.put("tag_cloud_sync_status", SyncStatus.NOT_SYNCED.value);
        final int tags = resolver.update(
                SyncAdapterUris.asSyncAdapterUri(Tags.tagsUri), tagValues, null, null);

        final ContentValues categoryValues = new ContentValues(1);
        categoryValues.putNull("category_cloud_id");
        final int categories = resolver.update(
                SyncAdapterUris.asSyncAdapterUri(CategoriesContract.categoriesUri), categoryValues, null, null);

        // The pending remote deletions name files of the old account or folder.
        final SyncSettings syncSettings = SyncSettings.getInstance(this);
        syncSettings.clearDeletedRecordings();
        syncSettings.clearDeletedTags();
        syncSettings.clearDeletedCategories();

        // Everything is new to the new account or folder, so the next sync runs every step. The
        // request comes after the reset, replacing any request made before it.
        SyncUtils.requestSyncWithFlags(this, 511);

        Logger.debug(logTag, "Sync status reset: " + recordings + " recordings, " + tags + " tags, "
                + categories + " categories");
    }

    private void deleteRecording(Uri mediaUri) {
        final String recordingId = mediaUri != null ? Recordings.getRecordingId(mediaUri) : null;
        if (recordingId == null) {
            Logger.warn(logTag, "No recording id in " + mediaUri);
            return;
        }
        final int deleted = getContentResolver().delete(
                SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(recordingId)), null, null);
        Logger.debug(logTag, "Recording " + recordingId + " deleted remotely, rows removed: " + deleted);
    }
}
