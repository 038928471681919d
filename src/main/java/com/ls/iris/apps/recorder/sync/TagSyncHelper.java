/*
 * Runs one sync pass over an account's tags against the Parse cloud, picking its parts from the
 * flags in SyncSettings and counting outcomes in the caller's SyncResult. Deletions are sent from
 * the set of deleted tag ids kept in SyncSettings. New tags are uploaded only once their recording
 * has a cloud id, and their cloud ids and times are then written back. Tags marked NEEDS_UPDATE
 * are compared with the cloud copy by update time, and the newer side wins. Local writes use the
 * sync-adapter uri, and each part that changes something announces it through
 * ParseNotificationManager under the account name.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Syncs tags with the Parse cloud: deleted tags (flag 256), tags not yet in the cloud (64) and
 * changed tags (128). Each flag is cleared only when its part fully succeeded.
 */
final class TagSyncHelper {

    private static final String TAG = "TagSyncHelper";

    /**
     * Queried for each tag's columns together with the cloud id of its recording, so one query
     * tells whether a new tag can be uploaded yet.
     */
    private static final Uri TAGS_WITH_RECORDINGS_URI = Tags.tagsUri.buildUpon().appendPath("with_recordings").build();

    private final Context context;
    private final Account account;
    private final SyncResult syncResult;
    private final ContentResolver resolver;
    private final SyncSettings syncSettings;

    TagSyncHelper(Context context, Account account, SyncResult syncResult) {
        this.context = context;
        this.account = account;
        this.syncResult = syncResult;
        resolver = context.getContentResolver();
        syncSettings = SyncSettings.getInstance(context);
    }

    /**
     * Runs the flagged parts; false when any of them failed.
     */
    boolean sync() {
        // The parts combine with &=, so a failed part does not stop the later ones: if deletions
        // fail, uploads and changes still run and the method returns false.
        boolean result = true;
        if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 256)) {
            result &= syncDeletedTags();
        }
        if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 64)) {
            result &= syncAddedTags();
        }
        if (SyncFlags.hasFlag(syncSettings.getSyncFlags(), 128)) {
            result &= syncModifiedTags();
        }
        return result;
    }

    /**
     * Counting an I/O exception makes the SyncResult a soft error, which the framework treats as
     * retryable; callers return right after, before clearing their flag, so the part runs again
     * next time.
     */
    private boolean fail(String message) {
        syncResult.stats.numIoExceptions++;
        Logger.debug(TAG, message);
        return false;
    }

    private boolean syncDeletedTags() {
        final Set<String> deleted = syncSettings.getDeletedTags();
        if (!deleted.isEmpty()) {
            // A null answer means the call failed: the ids stay recorded and flag 256 stays set,
            // so the whole set is sent again next time.
            if (TagsCloudClient.deleteTags(deleted) == null) {
                return fail("Deleting tags in the cloud failed");
            }
            // Deletions recorded while this ran stay pending.
            syncSettings.removeDeletedTags(deleted);
            // Announces the deleted ids under the account name once the cloud has dropped them.
            ParseNotificationManager.getInstance(context)
                    .sendNotification(SyncNotifications.createTagsDeleteNotification(account.name, deleted));
        }
        syncSettings.clearSyncFlags(256);
        return true;
    }

    /**
     * Uploads the tags without a cloud id whose recording has one; the others wait (flag 64 stays)
     * until their recording is uploaded.
     */
    private boolean syncAddedTags() {
        final Map<String, TagVO> toUpload = new LinkedHashMap<>();
        final Set<String> waiting = new HashSet<>();
        final Cursor cursor = resolver.query(TAGS_WITH_RECORDINGS_URI,
                new String[]{"tag_id", "tag_label", "tag_position", "recording_cloud_id"},
                "tags._id IS NOT NULL AND tag_cloud_id IS NULL", null, "tag_id");
        if (cursor == null) {
            return fail("Querying new tags failed");
        }
        try {
            while (cursor.moveToNext()) {
                final String tagId = cursor.getString(0);
                final String recordingCloudId = cursor.getString(3);
                // A recording without a cloud id gives the tag nothing to point at in the cloud,
                // so the tag waits.
                if (recordingCloudId == null) {
                    waiting.add(tagId);
                } else if (!toUpload.containsKey(tagId)) {
                    final String label = cursor.getString(1);
                    // The upload form has no cloud id, no type and updatedAt 0; a null label is
                    // sent as an empty string.
                    toUpload.put(tagId, new TagVO(tagId, null, recordingCloudId, label == null ? "" : label, null,
                            cursor.getInt(2), 0));
                }
            }
        } finally {
            cursor.close();
        }
        // A tag seen on one row with a recording cloud id and on another without is uploaded, not
        // left waiting: tag 7 on rows (7, null) and (7, abc) ends up only in toUpload.
        waiting.removeAll(toUpload.keySet());

        if (!toUpload.isEmpty()) {
            final Set<TagAddResult> results = TagsCloudClient.addTags(new HashSet<>(toUpload.values()));
            if (results == null) {
                return fail("Uploading tags failed");
            }
            // Rows first get the local time; storeCloudModified replaces it with the cloud's
            // updatedAt when it can read the tags back.
            final long now = System.currentTimeMillis();
            final Set<String> cloudIds = new HashSet<>();
            final ArrayList<TagVO> uploaded = new ArrayList<>();
            for (TagAddResult added : results) {
                final TagVO tag = toUpload.get(added.localId);
                if (tag == null) {
                    continue;
                }
                final ContentValues values = new ContentValues(3);
                values.put("tag_cloud_id", added.cloudId);
                values.put("tag_cloud_sync_status", SyncStatus.SYNCED.value);
                values.put("tag_cloud_modified", now);
                // The sync-adapter uri keeps the provider from queuing a new sync flag for this
                // bookkeeping write.
                resolver.update(SyncAdapterUris.asSyncAdapterUri(Tags.tagUri(added.localId)), values, null, null);
                syncResult.stats.numUpdates++;
                cloudIds.add(added.cloudId);
                uploaded.add(tag);
            }
            storeCloudModified(cloudIds);
            if (!uploaded.isEmpty()) {
                ParseNotificationManager.getInstance(context)
                        .sendNotification(SyncNotifications.createUploadedTagsNotification(account.name, uploaded));
            }
            // What was added is kept: with 5 tags sent and 4 results, 4 rows get cloud ids and the
            // pass fails with flag 64 still set, so the fifth, still without a cloud id, is picked
            // up next time.
            if (uploaded.size() < toUpload.size()) {
                return fail("The cloud did not add every tag");
            }
        }
        // Waiting tags keep flag 64 set even though this part reports success, so they are tried
        // again after their recording is uploaded.
        if (waiting.isEmpty()) {
            syncSettings.clearSyncFlags(64);
        }
        return true;
    }

    /**
     * Stores the cloud's updatedAt of freshly added tags, so that later comparisons use the
     * cloud's clock; on failure the local time written before stays.
     */
    private void storeCloudModified(Set<String> cloudIds) {
        if (cloudIds.isEmpty()) {
            return;
        }
        final Set<TagVO> cloudTags = TagsCloudClient.getTags(cloudIds);
        if (cloudTags == null) {
            Logger.debug(TAG, "Reading the added tags back failed");
            return;
        }
        for (TagVO cloudTag : cloudTags) {
            final ContentValues values = new ContentValues(1);
            values.put("tag_cloud_modified", cloudTag.updatedAt);
            resolver.update(SyncAdapterUris.asSyncAdapterUri(Tags.tagsUri), values,
                    "tag_cloud_id=?", new String[]{cloudTag.cloudId});
        }
    }

    /**
     * Pulls tags changed in the cloud since the last sync and pushes the others; a tag the cloud
     * no longer has was deleted elsewhere and is deleted here.
     */
    private boolean syncModifiedTags() {
        final Map<String, String> localIds = new HashMap<>();
        final Map<String, String> labels = new HashMap<>();
        final Map<String, Integer> positions = new HashMap<>();
        final Map<String, Long> modified = new HashMap<>();
        // Only tags already in the cloud and marked NEEDS_UPDATE; the maps are keyed by cloud id
        // because the cloud answers in cloud ids.
        final Cursor cursor = resolver.query(Tags.tagsUri,
                new String[]{BaseColumns._ID, "tag_label", "tag_position", "tag_cloud_id", "tag_cloud_modified"},
                "tag_cloud_sync_status=? AND tag_cloud_id IS NOT NULL",
                new String[]{String.valueOf(SyncStatus.NEEDS_UPDATE.value)}, null);
        if (cursor == null) {
            return fail("Querying modified tags failed");
        }
        try {
            while (cursor.moveToNext()) {
                final String cloudId = cursor.getString(3);
                localIds.put(cloudId, cursor.getString(0));
                final String label = cursor.getString(1);
                labels.put(cloudId, label == null ? "" : label);
                positions.put(cloudId, cursor.getInt(2));
                modified.put(cloudId, cursor.getLong(4));
            }
        } finally {
            cursor.close();
        }
        // No changed tags: the part is done and its flag is cleared without a network call.
        if (localIds.isEmpty()) {
            syncSettings.clearSyncFlags(128);
            return true;
        }

        final Set<TagVO> cloudTags = TagsCloudClient.getTags(new HashSet<>(localIds.keySet()));
        // On failure nothing has been written yet, and flag 128 stays set.
        if (cloudTags == null) {
            return fail("Reading modified tags from the cloud failed");
        }
        // Starts with every queried cloud id; each one the cloud returns is removed, which leaves
        // those the cloud no longer has.
        final Set<String> gone = new HashSet<>(localIds.keySet());
        final ArrayList<Map<String, Object>> toPush = new ArrayList<>();
        for (TagVO cloudTag : cloudTags) {
            final String localId = localIds.get(cloudTag.cloudId);
            if (localId == null) {
                continue;
            }
            gone.remove(cloudTag.cloudId);
            // The newer side wins: with a stored tag_cloud_modified of 1000, a cloud updatedAt of
            // 1500 overwrites the local label and position, while 1000 or less sends the local
            // values up instead.
            if (cloudTag.updatedAt > modified.get(cloudTag.cloudId)) {
                final ContentValues values = new ContentValues(4);
                values.put("tag_label", cloudTag.data);
                values.put("tag_position", cloudTag.position);
                values.put("tag_cloud_modified", cloudTag.updatedAt);
                values.put("tag_cloud_sync_status", SyncStatus.SYNCED.value);
                resolver.update(SyncAdapterUris.asSyncAdapterUri(Tags.tagUri(localId)), values, null, null);
                syncResult.stats.numUpdates++;
            } else {
                final Map<String, Object> tag = new HashMap<>();
                tag.put("id", cloudTag.cloudId);
                tag.put("data", labels.get(cloudTag.cloudId));
                tag.put("position", positions.get(cloudTag.cloudId));
                tag.put("type", null);
                toPush.add(tag);
            }
        }
        for (String cloudId : gone) {
            // Deleting through the sync-adapter uri keeps this cloud id out of the pending remote
            // deletions.
            resolver.delete(SyncAdapterUris.asSyncAdapterUri(Tags.tagUri(localIds.get(cloudId))), null, null);
            syncResult.stats.numDeletes++;
        }

        if (!toPush.isEmpty()) {
            final TagsResponse response = TagsCloudClient.updateTags(toPush);
            final Set<TagVO> updated = response == null ? null : response.getTags();
            // A missing answer, or one without tags, is a failure: the pulls and deletions above
            // stay applied, the pushed tags keep NEEDS_UPDATE and flag 128 stays set.
            if (updated == null) {
                return fail("Pushing modified tags failed");
            }
            final Set<String> pushed = new HashSet<>();
            for (TagVO cloudTag : updated) {
                final String localId = localIds.get(cloudTag.cloudId);
                if (localId == null) {
                    continue;
                }
                final ContentValues values = new ContentValues(2);
                values.put("tag_cloud_modified", cloudTag.updatedAt);
                values.put("tag_cloud_sync_status", SyncStatus.SYNCED.value);
                resolver.update(SyncAdapterUris.asSyncAdapterUri(Tags.tagUri(localId)), values, null, null);
                pushed.add(cloudTag.cloudId);
            }
            if (!pushed.isEmpty()) {
                ParseNotificationManager.getInstance(context)
                        .sendNotification(SyncNotifications.createTagsUpdateNotification(account.name, pushed));
            }
            // Tags the cloud did not return keep NEEDS_UPDATE, so the next pass with flag 128
            // retries them.
            if (pushed.size() < toPush.size()) {
                return fail("The cloud did not update every tag");
            }
        }
        syncSettings.clearSyncFlags(128);
        return true;
    }
}
