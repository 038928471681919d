/*
 * Runs the recording part of a Drive sync: trashes on Drive what was deleted here, imports files
 * that appeared in the sync folder, reconciles rows marked NEEDS_UPDATE with their Drive file,
 * swaps device copies for download URLs on request, and hands uploads to RecordingsUploader. Each
 * step reads the library through the ContentResolver, writes back through sync-adapter URIs and
 * counts its work in the shared SyncResult stats. The four steps written here catch their own
 * IOException and return false, so a caller can run each one and still learn which failed. Trashed
 * deletions and pushed updates are announced to the account's other installations through
 * ParseNotificationManager.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recording steps of a sync run: each keeps the library's recordings and the Drive files of
 * the sync folder in step for one kind of change. A step returns false when it could not finish;
 * what it did finish stays done.
 */
final class RecordingSyncHelper {

    private static final String TAG = "RecordingSyncHelper";
    /**
     * Authority of the library provider; the constructor only checks that it resolves.
     */
    private static final String AUTHORITY = "com.ls.iris.apps.recorder.provider";

    /**
     * Column order is fixed: syncModifiedRecordings reads these by index 0 to 10, so a change here
     * must be mirrored there.
     */
    private static final String[] MODIFIED_PROJECTION = {
            BaseColumns._ID, "recording_cloud_id", "recording_cloud_modified", "_data", "mime_type",
            "recording_title", "recording_duration", "recording_date_added", "recording_starred",
            "recording_category_id", "recording_checksum"};

    /**
     * Read by index in applyCloudTags: 0 local tag id, 1 cloud id, 2 cloud modified time, 3 sync
     * status.
     */
    private static final String[] TAG_PROJECTION = {
            BaseColumns._ID, "tag_cloud_id", "tag_cloud_modified", "tag_cloud_sync_status"};

    private final Context context;
    private final ContentResolver resolver;
    private final Drive drive;
    private final Account account;
    /**
     * Drive id of the sync folder: the remote listing reads its children and push moves files back
     * into it.
     */
    private final String folderId;
    /**
     * Shared with the caller; every step adds its inserts, updates, deletes and I/O failures here.
     */
    private final SyncResult syncResult;

    /**
     * A recording row waiting to be synced.
     */
    private static final class Row {
        /**
         * Local row id, used to build the recording's content URI.
         */
        String id;
        /**
         * Drive file id; never null here because the query requires it.
         */
        String cloudId;
        /**
         * Drive modified time in millis last stored for this row, compared with the file's current
         * time to choose the winning side.
         */
        long cloudModified;
        /**
         * For a local recording a file URI (push parses it with URI.create); for a remote-only one
         * the Drive download URL.
         */
        String data;
        String mimeType;
        String title;
        long duration;
        long dateAdded;
        boolean starred;
        String categoryId;
        String checksum;

        /**
         * The answer decides whether _data may be replaced by a download URL and where push takes
         * the file name from.
         */
        boolean isLocal() {
            return AudioManagementService.localFile(data) != null;
        }
    }

    /**
     * Throws RemoteException when the library provider can't be reached.
     */
    RecordingSyncHelper(Context context, Drive drive, Account account, String folderId,
                        SyncResult syncResult) throws RemoteException {
        // Acquiring and at once closing a client only proves the provider exists, so a missing
        // provider fails here rather than midway through a step.
        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            throw new RemoteException("No provider for " + AUTHORITY);
        }
        client.close();
        this.context = context;
        this.resolver = context.getContentResolver();
        this.drive = drive;
        this.account = account;
        this.folderId = folderId;
        this.syncResult = syncResult;
    }

    /**
     * Trashes the Drive files of the recordings deleted here (a file already gone counts as done)
     * and forgets them.
     */
    boolean syncDeletedRecordings() {
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        // Each entry is passed to files().trash, so these are Drive file ids.
        final Set<String> ids = syncSettings.getDeletedRecordings();
        final List<String> trashed = new ArrayList<>();
        boolean result = true;
        try {
            for (String id : ids) {
                try {
                    // One request per id; the first non-404 error ends the loop and leaves the
                    // rest for the next run.
                    drive.files().trash(id).execute();
                    syncResult.stats.numDeletes++;
                } catch (GoogleJsonResponseException e) {
                    // A 404 means the file is already gone, which is the goal, so the id still
                    // counts as handled, though numDeletes is not raised.
                    if (e.getStatusCode() != 404) {
                        throw e;
                    }
                }
                // Reached only after success or a 404, so the list holds exactly the ids that no
                // longer need trashing.
                trashed.add(id);
            }
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Trashing deleted recordings failed: " + e);
            result = false;
        }
        // Runs after a failure too: with ids A, B, C where B fails, A is removed from settings and
        // announced, while B and C stay stored.
        if (!trashed.isEmpty()) {
            // Keeps the ids not trashed, including any deleted meanwhile.
            syncSettings.removeDeletedRecordings(trashed);
            // Other installations hear only of the ids actually handled.
            sendNotification(SyncNotifications.createRecordingsDeleteNotification(account.name, trashed));
        }
        return result;
    }

    /**
     * Adds the recordings of the sync folder that the library lacks as remote-only rows with
     * their tags, and deletes the synced rows whose file left the folder.
     */
    boolean syncRecordingsFromRemote(File exportFile) {
        // The export file may sit in the sync folder; its id is excluded so it never becomes a
        // recording row.
        final String exportId = exportFile == null ? null : exportFile.getId();
        // The shared lock serializes this folder-to-library comparison with other code that takes
        // RecordingsUploader.LOCK.
        synchronized (RecordingsUploader.LOCK) {
            try {
                // LinkedHashMap keeps Drive's listing order, so new rows are inserted in that
                // order.
                final Map<String, File> remote = new LinkedHashMap<>();
                for (File file : DriveUtils.listChildrenByMimeTypes(drive, folderId,
                        RecordingsUploader.recordingMimeTypes())) {
                    if (!file.getId().equals(exportId)) {
                        remote.put(file.getId(), file);
                    }
                }

                // Every cloud id the library knows, whatever its status; a file matching any of
                // them is not added again.
                final Set<String> local = new HashSet<>();
                final ArrayList<String> gone = new ArrayList<>();
                final Cursor cursor = resolver.query(Recordings.CONTENT_URI,
                        new String[]{"recording_cloud_id", "recording_cloud_sync_status"},
                        "recording_cloud_id IS NOT NULL", null, null);
                if (cursor == null) {
                    throw new IOException("Query of synced recordings returned null");
                }
                try {
                    while (cursor.moveToNext()) {
                        final String cloudId = cursor.getString(0);
                        local.add(cloudId);
                        // Only SYNCED rows count as gone; a NEEDS_UPDATE row whose file left the
                        // folder is kept for syncModifiedRecordings, whose push moves the file
                        // back.
                        if (!remote.containsKey(cloudId) && cursor.getInt(1) == SyncStatus.SYNCED.value) {
                            gone.add(cloudId);
                        }
                    }
                } finally {
                    cursor.close();
                }

                final Map<String, File> added = new LinkedHashMap<>(remote);
                // Example: folder holds A, B and C, the library knows A, and B was deleted here
                // but not yet trashed: only C is inserted.
                added.keySet().removeAll(local);
                // Deleted here but not yet trashed on Drive.
                added.keySet().removeAll(SyncSettings.getInstance(context).getDeletedRecordings());
                if (!added.isEmpty()) {
                    // One cloud query fetches the tags of all new recordings; a null reply fails
                    // the step before any row is inserted.
                    final Set<TagVO> tags = TagsCloudClient.getTagsForRecordings(added.keySet());
                    if (tags == null) {
                        throw new IOException("Tags of the new recordings unavailable");
                    }
                    final Map<String, List<TagVO>> tagsByRecording = byRecording(tags);
                    // categoryCloudIds maps local id to cloud id; inverted, it turns the cloud id
                    // stored in a file property back into the local id.
                    final Map<String, String> categoryIds = invert(RecordingsUploader.categoryCloudIds(resolver));
                    for (File file : added.values()) {
                        final ContentValues values = metadataValues(file, categoryIds);
                        // _data holds the download URL rather than a device path, so the new row
                        // starts remote-only.
                        values.put("_data", file.getDownloadUrl());
                        values.put("_size", file.getFileSize());
                        values.put("_display_name", file.getTitle());
                        values.put("mime_type", file.getMimeType());
                        values.put("recording_cloud_id", file.getId());
                        values.put("recording_cloud_modified", RecordingsUploader.modifiedMillis(file));
                        // Inserted as SYNCED with the file's modified time, so
                        // syncModifiedRecordings skips it until it is marked NEEDS_UPDATE.
                        values.put("recording_cloud_sync_status", SyncStatus.SYNCED.value);
                        final Uri uri = resolver.insert(SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI), values);
                        syncResult.stats.numInserts++;
                        // A recording with no cloud tags gets null here, which applyCloudTags
                        // treats as an empty set.
                        applyCloudTags(Recordings.getRecordingId(uri), tagsByRecording.get(file.getId()));
                    }
                }

                if (!gone.isEmpty()) {
                    // Gone rows are deleted by cloud id only after the inserts succeed; an
                    // IOException above leaves them for the next run.
                    AudioManagementService.deleteRecordings(context, gone);
                    syncResult.stats.numDeletes += gone.size();
                }
                return true;
            } catch (IOException e) {
                syncResult.stats.numIoExceptions++;
                Logger.debug(TAG, "Sync of recordings from remote failed: " + e);
                return false;
            }
        }
    }

    /**
     * Syncs the rows changed here or marked by a push: the newer side's metadata wins (a pushed
     * change moves the file back into the sync folder), the tags are refreshed from the cloud, and
     * rows whose file is gone are deleted.
     */
    boolean syncModifiedRecordings(File exportFile) {
        final String exportId = exportFile == null ? null : exportFile.getId();
        final List<Row> rows = new ArrayList<>();
        // Only rows with a cloud id qualify; rows never uploaded are left to
        // syncLocallyAddedRecordings.
        final Cursor cursor = resolver.query(Recordings.CONTENT_URI, MODIFIED_PROJECTION,
                "recording_cloud_sync_status=? AND recording_cloud_id IS NOT NULL",
                new String[]{String.valueOf(SyncStatus.NEEDS_UPDATE.value)}, null);
        if (cursor == null) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Query of modified recordings returned null");
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                final Row row = new Row();
                row.id = cursor.getString(0);
                row.cloudId = cursor.getString(1);
                row.cloudModified = cursor.getLong(2);
                row.data = cursor.getString(3);
                row.mimeType = cursor.getString(4);
                row.title = cursor.getString(5);
                row.duration = cursor.getLong(6);
                row.dateAdded = cursor.getLong(7);
                // Stored as an integer; any positive value reads as starred.
                row.starred = cursor.getInt(8) > 0;
                row.categoryId = cursor.getString(9);
                row.checksum = cursor.getString(10);
                // A null exportId matches no row, so every row is kept.
                if (!row.cloudId.equals(exportId)) {
                    rows.add(row);
                }
            }
        } finally {
            cursor.close();
        }
        // Nothing to do counts as success, and no tag query is made.
        if (rows.isEmpty()) {
            return true;
        }

        final List<String> cloudIds = new ArrayList<>();
        for (Row row : rows) {
            cloudIds.add(row.cloudId);
        }
        // Tags for all rows come in one query before any Drive call, so a failed tag fetch changes
        // nothing.
        final Set<TagVO> tags = TagsCloudClient.getTagsForRecordings(cloudIds);
        if (tags == null) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Tags of the modified recordings unavailable");
            return false;
        }
        final Map<String, List<TagVO>> tagsByRecording = byRecording(tags);
        final Map<String, String> categoryCloudIds = RecordingsUploader.categoryCloudIds(resolver);
        final Map<String, String> categoryIds = invert(categoryCloudIds);

        // A failed push only clears result; the loop goes on with the other rows.
        boolean result = true;
        final List<String> pushed = new ArrayList<>();
        final ArrayList<String> gone = new ArrayList<>();
        try {
            for (Row row : rows) {
                // Null means deleted or trashed on Drive; such rows are removed after the loop,
                // even if a later row throws.
                final File remote = getRemote(row.cloudId);
                if (remote == null) {
                    gone.add(row.cloudId);
                    continue;
                }
                final ContentValues values;
                // Example: the row last saw 1000 and Drive now says 2000, so Drive's metadata
                // overwrite the row; if Drive says 1000 or less, the row is pushed, so equal times
                // keep the local edit.
                if (RecordingsUploader.modifiedMillis(remote) > row.cloudModified) {
                    values = metadataValues(remote, categoryIds);
                    // _data is replaced only for remote-only rows, so a device copy is never
                    // pointed away from its file.
                    if (!row.isLocal() && remote.getDownloadUrl() != null) {
                        values.put("_data", remote.getDownloadUrl());
                    }
                    values.put("recording_cloud_modified", RecordingsUploader.modifiedMillis(remote));
                } else {
                    // The local category id is turned into its cloud id; a null or unmapped
                    // category is pushed as none, which removes the property.
                    final File patched = push(row, remote,
                            row.categoryId == null ? null : categoryCloudIds.get(row.categoryId));
                    if (patched == null) {
                        result = false;
                        continue;
                    }
                    // Only pushed rows are announced; rows that took Drive's version changed
                    // nothing on Drive.
                    pushed.add(row.cloudId);
                    values = new ContentValues(2);
                    // Storing the patched file's time makes the row match Drive, so the next
                    // comparison does not take its own push for a remote change.
                    values.put("recording_cloud_modified", RecordingsUploader.modifiedMillis(patched));
                }
                values.put("recording_cloud_sync_status", SyncStatus.SYNCED.value);
                // Reached only when one side won; a failed push leaves the row NEEDS_UPDATE for
                // the next run.
                resolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(row.id)), values, null, null);
                syncResult.stats.numUpdates++;
                // Tags are refreshed from the cloud whichever side's metadata won.
                applyCloudTags(row.id, tagsByRecording.get(row.cloudId));
            }
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Sync of modified recordings failed: " + e);
            result = false;
        }

        // Runs after a caught IOException too, so rows found gone before the failure are still
        // deleted.
        if (!gone.isEmpty()) {
            AudioManagementService.deleteRecordings(context, gone);
            syncResult.stats.numDeletes += gone.size();
        }
        // Likewise announced even when a later row failed.
        if (!pushed.isEmpty()) {
            sendNotification(SyncNotifications.createRecordingsUpdateNotification(account.name, pushed));
        }
        return result;
    }

    /**
     * Drops the device copy of the recordings asked to be kept on Drive only: the row points at
     * the file's download URL, then the local file is deleted. A recording whose Drive file is
     * gone keeps its local copy.
     */
    boolean convertToRemoteOnly() {
        // Rows are read into memory first, so the cursor is closed before any network request.
        final List<String[]> rows = new ArrayList<>();
        final Cursor cursor = resolver.query(Recordings.CONTENT_URI,
                new String[]{BaseColumns._ID, "_data", "recording_cloud_id"},
                "recording_save_locally_state=? AND recording_cloud_id IS NOT NULL",
                new String[]{String.valueOf(SaveLocallyState.DO_NOT_SAVE_REQUESTED.value)}, null);
        if (cursor == null) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Query of recordings to keep remote only returned null");
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }

        try {
            for (String[] row : rows) {
                final File remote = getRemote(row[2]);
                final ContentValues values = new ContentValues(2);
                // The request is cleared either way; when the Drive file is gone the recording
                // stays local and is not tried again.
                values.put("recording_save_locally_state", SaveLocallyState.NONE.value);
                final boolean convert = remote != null && remote.getDownloadUrl() != null;
                if (convert) {
                    values.put("_data", remote.getDownloadUrl());
                } else {
                    Logger.debug(TAG, "Keeping recording " + row[0] + " on the device, its Drive file is gone");
                }
                // Only while the request still stands.
                final int updated = resolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(row[0])),
                        values, "recording_save_locally_state=?",
                        new String[]{String.valueOf(SaveLocallyState.DO_NOT_SAVE_REQUESTED.value)});
                // Zero means the request was withdrawn while Drive was queried, so the local file
                // is kept; a row with no Drive file was updated but keeps its file too.
                if (updated == 0 || !convert) {
                    continue;
                }
                syncResult.stats.numUpdates++;
                // The file is deleted only after the row points at the download URL, so the row
                // never refers to a deleted device file.
                AudioManagementService.deleteLocalFile(row[1]);
            }
            // Rows converted before an error stay converted.
            return true;
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            Logger.debug(TAG, "Converting recordings to remote only failed: " + e);
            return false;
        }
    }

    /**
     * Uploads the recordings that have no Drive copy yet.
     */
    boolean syncLocallyAddedRecordings() {
        // Uploading is left entirely to RecordingsUploader, which gets this run's Drive client,
        // folder, account and stats.
        return RecordingsUploader.uploadPending(context, drive, folderId, account, syncResult);
    }

    /**
     * The Drive file, or null when it is deleted or in the trash.
     */
    private File getRemote(String cloudId) throws IOException {
        try {
            final File file = drive.files().get(cloudId).execute();
            // A file with no labels counts as not trashed.
            final boolean trashed = file.getLabels() != null && Boolean.TRUE.equals(file.getLabels().getTrashed());
            return trashed ? null : file;
        } catch (GoogleJsonResponseException e) {
            // Only 404 maps to gone; other HTTP errors propagate and end the calling step's loop.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Moves the file back into the sync folder, then writes the row's title and metadata to it.
     * Returns the patched file, or null if a request of the batch failed.
     */
    private File push(Row row, File remote, String categoryCloudId) throws IOException {
        // An array cell lets the anonymous callback record a failure that the method reads after
        // the batch.
        final boolean[] failed = {false};
        final SyncCallback batchCallback = new SyncCallback() {
            @Override
            public void onFailure() {
                failed[0] = true;
            }
        };
        // A file with no parents gets an empty list before moveToFolder works on it.
        if (remote.getParents() == null) {
            remote.setParents(new ArrayList<>());
        }
        final BatchRequest batch = drive.batch();
        DriveUtils.moveToFolder(drive, remote, folderId, batch, batchCallback, syncResult);
        // The move runs as its own batch before the patch; if any request in it failed, nothing is
        // patched and the row stays NEEDS_UPDATE.
        batch.execute();
        if (failed[0]) {
            Logger.debug(TAG, "Moving recording " + row.id + " into the sync folder failed");
            return null;
        }

        // The name comes from the device file for local rows and from the Drive title otherwise.
        final String name = row.isLocal() ? new java.io.File(URI.create(row.data)).getName() : remote.getTitle();
        final RecorderFactory format = RecordingsUploader.formatOf(name,
                row.mimeType != null ? row.mimeType : remote.getMimeType());
        // An unrecognized format falls back to the name's own extension, so "take.xyz" gives
        // "xyz"; a null name gives an empty extension.
        final String extension = format != null
                ? RecordingsUploader.extensionOf(name, format) : Files.getFileExtension(name == null ? "" : name);
        // A null row title falls back to the name without its extension: "take.m4a" becomes
        // "take".
        final String title = row.title != null ? row.title : Files.getNameWithoutExtension(name == null ? "" : name);

        final File patch = new File();
        // An empty extension leaves the title bare, with no trailing dot.
        patch.setTitle(extension.isEmpty() ? title : title + "." + extension);
        RecordingsUploader.putProperties(patch, title, row.duration, row.dateAdded, row.starred, categoryCloudId,
                row.checksum);
        File patched = drive.files().patch(remote.getId(), patch).execute();
        // With no category on the row but one still on Drive, the property is deleted explicitly
        // and the file read again, so the returned modified time includes that change.
        if (categoryCloudId == null && DriveUtils.getAppProperty(patched, "category") != null) {
            // A patch adds properties but leaves the others.
            drive.properties().delete(remote.getId(), "category").setVisibility("PUBLIC").execute();
            patched = drive.files().get(remote.getId()).execute();
        }
        return patched;
    }

    /**
     * Makes the recording's synced tags match the cloud's: missing ones are added, changed ones
     * updated, vanished ones deleted. Tags changed or added here are left to the tags step.
     */
    private void applyCloudTags(String recordingId, Collection<TagVO> cloudTags) {
        // Keyed by cloud tag id; entries are removed as local tags match them, so what remains
        // afterward is the set to insert.
        final Map<String, TagVO> cloud = new HashMap<>();
        if (cloudTags != null) {
            for (TagVO tag : cloudTags) {
                cloud.put(tag.cloudId, tag);
            }
        }
        final Cursor cursor = resolver.query(Recordings.buildTagsUri(recordingId), TAG_PROJECTION,
                "tag_cloud_id IS NOT NULL", null, null);
        // With a null cursor no local tag is compared, so every cloud tag goes to the insert loop.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String tagId = cursor.getString(0);
                    // The match is removed before the status check, so a tag with local changes is
                    // neither overwritten nor inserted again.
                    final TagVO tag = cloud.remove(cursor.getString(1));
                    if (cursor.getInt(3) != SyncStatus.SYNCED.value) {
                        continue;
                    }
                    final Uri tagUri = SyncAdapterUris.asSyncAdapterUri(Tags.tagUri(tagId));
                    // A synced tag missing from the cloud is deleted here as well.
                    if (tag == null) {
                        resolver.delete(tagUri, null, null);
                        syncResult.stats.numDeletes++;
                    } else if (tag.updatedAt > cursor.getLong(2)) {
                        // Only a strictly newer cloud time updates the tag.
                        final ContentValues values = new ContentValues(3);
                        values.put("tag_label", tag.data);
                        values.put("tag_position", tag.position);
                        values.put("tag_cloud_modified", tag.updatedAt);
                        resolver.update(tagUri, values, null, null);
                        syncResult.stats.numUpdates++;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        for (TagVO tag : cloud.values()) {
            final ContentValues values = new ContentValues(5);
            values.put("tag_label", tag.data);
            values.put("tag_position", tag.position);
            values.put("tag_cloud_id", tag.cloudId);
            values.put("tag_cloud_modified", tag.updatedAt);
            values.put("tag_cloud_sync_status", SyncStatus.SYNCED.value);
            // The new tag is inserted first, then linked to the recording with the id parsed from
            // the returned URI.
            final Uri tagUri = resolver.insert(SyncAdapterUris.asSyncAdapterUri(Tags.tagsUri), values);
            final ContentValues link = new ContentValues(2);
            link.put("recording_id", recordingId);
            link.put("tag_id", Tags.getTagId(tagUri));
            resolver.insert(SyncAdapterUris.asSyncAdapterUri(Recordings.buildTagsUri(recordingId)), link);
            // Counted once per tag, not per link row.
            syncResult.stats.numInserts++;
        }
    }

    /**
     * The recording's metadata as the Drive file's properties hold it; what they lack comes from
     * the file itself. A category unknown here reads as none.
     */
    private static ContentValues metadataValues(File file, Map<String, String> categoryIds) {
        final ContentValues values = new ContentValues();
        // Properties written by putProperties win; a file without them falls back to its own
        // fields.
        final String title = DriveUtils.getAppProperty(file, "title");
        values.put("recording_title", title != null ? title
                : Files.getNameWithoutExtension(file.getTitle() == null ? "" : file.getTitle()));
        values.put("recording_duration", parseLong(DriveUtils.getAppProperty(file, "duration"), 0));
        final long created = file.getCreatedDate() != null
                ? file.getCreatedDate().getValue() : RecordingsUploader.modifiedMillis(file);
        // date_added is kept in seconds: a file created at 5,000 ms with no property gets 5.
        values.put("recording_date_added", parseLong(DriveUtils.getAppProperty(file, "date_added"), created / 1000));
        // Only the exact string "1" means starred.
        values.put("recording_starred", "1".equals(DriveUtils.getAppProperty(file, "starred")) ? 1 : 0);
        final String category = DriveUtils.getAppProperty(file, "category");
        final String categoryId = category == null ? null : categoryIds.get(category);
        // putNull is written explicitly so that, in an update, a category removed on Drive clears
        // the row's category instead of leaving it.
        if (categoryId == null) {
            values.putNull("recording_category_id");
        } else {
            values.put("recording_category_id", Long.valueOf(categoryId));
        }
        final String checksum = DriveUtils.getAppProperty(file, "checksum");
        // The checksum property is preferred over Drive's MD5; with neither the column is left
        // out, so an update keeps the row's value.
        if (checksum != null || file.getMd5Checksum() != null) {
            values.put("recording_checksum", checksum != null ? checksum : file.getMd5Checksum());
        }
        return values;
    }

    /**
     * Missing or non-numeric text gives the default: null or "abc" as duration gives 0.
     */
    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Groups tags by their recording's cloud id; a recording without tags gets no entry and reads
     * as null.
     */
    private static Map<String, List<TagVO>> byRecording(Set<TagVO> tags) {
        final Map<String, List<TagVO>> map = new HashMap<>();
        for (TagVO tag : tags) {
            List<TagVO> list = map.get(tag.recordingCloudId);
            if (list == null) {
                list = new ArrayList<>();
                map.put(tag.recordingCloudId, list);
            }
            list.add(tag);
        }
        return map;
    }

    /**
     * Values become keys; if two keys share a value, only one of them survives.
     */
    private static Map<String, String> invert(Map<String, String> map) {
        final Map<String, String> inverted = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

    /**
     * Every notice of this class goes through the ParseNotificationManager instance for this
     * context.
     */
    private void sendNotification(NotificationRequest request) {
        ParseNotificationManager.getInstance(context).sendNotification(request);
    }
}
