/*
 * Each public static method packs its arguments into the extras of an intent with its own action
 * and starts this service. onHandleIntent then routes the intent by action to a handler that
 * changes files on disk and rows through the content resolver. A recording's file is known only
 * through its _data column, which holds a file: URI; localFile turns that back into a File and
 * gives null when there is no device copy. Remote deletes, the row update of a move and the
 * keep-on-device state are written through SyncAdapterUris.asSyncAdapterUri, and every other write
 * uses the plain uris.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.apps.recorder.sync.SaveLocallyState;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.Logger;
import com.ls.iris.common.utils.Checksums;
import com.ls.iris.engines.soundprocessing.recorder.output.RecordedAudioFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Changes to the record library: the files on disk and their rows, written through the provider.
 * Each static call queues one intent; the work runs on the service's worker thread, one at a time.
 */
public final class AudioManagementService extends IntentService {
    private static final String logTag = Logger.tagFor(AudioManagementService.class);

    /**
     * Each action pairs one static starter with one branch of onHandleIntent; an intent with any
     * other action is only logged.
     */
    private static final String ACTION_SAVE_RECORDING = "com.ls.iris.apps.recorder.ACTION_SAVE_RECORDING";
    private static final String ACTION_RENAME_RECORD = "com.ls.iris.apps.recorder.ACTION_RENAME_RECORD";
    private static final String ACTION_DELETE_RECORDS = "com.ls.iris.apps.recorder.ACTION_DELETE_RECORDS";
    private static final String ACTION_DELETE_RECORDINGS = "com.ls.iris.apps.recorder.ACTION_DELETE_RECORDINGS";
    private static final String ACTION_MOVE_RECORDS = "com.ls.iris.apps.recorder.ACTION_MOVE_RECORDS";
    private static final String ACTION_SET_STARRED = "com.ls.iris.apps.recorder.ACTION_SET_STARRED";
    private static final String ACTION_SET_SAVE_LOCALLY = "com.ls.iris.apps.recorder.ACTION_SET_SAVE_LOCALLY";
    private static final String ACTION_ADD_TAG = "com.ls.iris.apps.recorder.ACTION_ADD_TAG";
    private static final String ACTION_RENAME_TAG = "com.ls.iris.apps.recorder.ACTION_RENAME_TAG";
    private static final String ACTION_DELETE_TAG = "com.ls.iris.apps.recorder.ACTION_DELETE_TAG";

    /**
     * These keys are shared by the starters and the handlers. The handlers read numbers and
     * booleans with defaults, so a missing extra becomes -1, 0, false or true, depending on the
     * handler, rather than an error.
     */
    private static final String EXTRA_PATH = "extra.PATH";
    private static final String EXTRA_TITLE = "extra.TITLE";
    private static final String EXTRA_DURATION = "extra.DURATION";
    private static final String EXTRA_MIME_TYPE = "extra.MIME_TYPE";
    private static final String EXTRA_CATEGORY_ID = "extra.CATEGORY_ID";
    private static final String EXTRA_STARRED = "extra.STARRED";
    private static final String EXTRA_TAG_POSITIONS = "extra.TAG_POSITIONS";
    private static final String EXTRA_TAG_LABELS = "extra.TAG_LABELS";
    private static final String EXTRA_RECORDING_ID = "extra.RECORDING_ID";
    private static final String EXTRA_RECORDING_IDS = "extra.RECORDING_IDS";
    private static final String EXTRA_CLOUD_IDS = "extra.CLOUD_IDS";
    private static final String EXTRA_REPLACE = "extra.REPLACE";
    private static final String EXTRA_TO_PRIMARY_STORAGE = "extra.TO_PRIMARY_STORAGE";
    private static final String EXTRA_SAVE_LOCALLY_STATE = "extra.SAVE_LOCALLY_STATE";
    private static final String EXTRA_TAG_ID = "extra.TAG_ID";
    private static final String EXTRA_LABEL = "extra.LABEL";
    private static final String EXTRA_POSITION = "extra.POSITION";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public AudioManagementService() {
        super("AudioManagementService");
    }

    /**
     * setClass makes the intent explicit for this service while keeping the action that
     * onHandleIntent dispatches on.
     */
    private static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, AudioManagementService.class));
    }

    /**
     * Adds a finished take and its tags to the library. A category id below 1 leaves it
     * uncategorised.
     */
    public static void saveRecording(Context context, RecordedAudioFile recording, String title,
                                     RecordedAudioFile.RecordingData data, long categoryId,
                                     boolean isStarred, TagsCollection2 tags) {
        // Tags travel as two parallel arrays of equal length, with entry i of each describing one
        // tag, and handleSaveRecording rejoins them by index; three tags give a positions array
        // and a labels array of length 3. Each element is cast to Tag, so the collection must hold
        // only Tag objects.
        final long[] positions = new long[tags.size()];
        final String[] labels = new String[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            final Tag tag = (Tag) tags.get(i);
            positions[i] = tag.getPosition();
            labels[i] = tag.getLabel();
        }
        // Only the absolute path is sent, and the file is read when the intent is handled, so it
        // must still be at that path then.
        start(context, new Intent(ACTION_SAVE_RECORDING)
                .putExtra(EXTRA_PATH, recording.getAbsolutePath())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DURATION, data.duration)
                .putExtra(EXTRA_MIME_TYPE, data.mimeType)
                .putExtra(EXTRA_CATEGORY_ID, categoryId)
                .putExtra(EXTRA_STARRED, isStarred)
                .putExtra(EXTRA_TAG_POSITIONS, positions)
                .putExtra(EXTRA_TAG_LABELS, labels));
    }

    /**
     * Sets the title and gives the file on the device the same name. When another file already
     * has that name, it is replaced only if replaceExisting; otherwise the file keeps its name.
     */
    public static void renameRecord(Context context, long recordingId, String title, boolean replaceExisting) {
        start(context, new Intent(ACTION_RENAME_RECORD)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_REPLACE, replaceExisting));
    }

    /**
     * Deletes each recording's device file, if it has one, and then its row, writing through the
     * plain recordings uri.
     */
    public static void deleteRecords(Context context, long[] recordingIds) {
        start(context, new Intent(ACTION_DELETE_RECORDS).putExtra(EXTRA_RECORDING_IDS, recordingIds));
    }

    /**
     * Deletes the recordings that were deleted on another device, known by their cloud ids. The
     * rows go through the sync adapter uri, so nothing is queued back to the cloud.
     */
    public static void deleteRecordings(Context context, ArrayList<String> cloudIds) {
        start(context, new Intent(ACTION_DELETE_RECORDINGS).putStringArrayListExtra(EXTRA_CLOUD_IDS, cloudIds));
    }

    /**
     * Moves the files into the recordings folder of the device memory or of the memory card,
     * replacing files of the same name there.
     */
    public static void moveRecords(Context context, boolean moveToPrimaryStorage, long[] recordingIds) {
        start(context, new Intent(ACTION_MOVE_RECORDS)
                .putExtra(EXTRA_TO_PRIMARY_STORAGE, moveToPrimaryStorage)
                .putExtra(EXTRA_RECORDING_IDS, recordingIds));
    }

    /**
     * Sets recording_starred to 1 or 0 through the plain uri of the recording.
     */
    public static void setStarred(Context context, long recordingId, boolean starred) {
        start(context, new Intent(ACTION_SET_STARRED)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_STARRED, starred));
    }

    /**
     * Asks for the synced recording to be downloaded and kept on the device.
     */
    public static void keepOnDevice(Context context, long recordingId) {
        start(context, new Intent(ACTION_SET_SAVE_LOCALLY)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_SAVE_LOCALLY_STATE, SaveLocallyState.SAVE_REQUESTED.value));
    }

    /**
     * Asks for the device copy of the synced recording to be dropped, leaving the cloud copy.
     */
    public static void doNotKeepOnDevice(Context context, long recordingId) {
        start(context, new Intent(ACTION_SET_SAVE_LOCALLY)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_SAVE_LOCALLY_STATE, SaveLocallyState.DO_NOT_SAVE_REQUESTED.value));
    }

    /**
     * The recording id is a String here, unlike the long ids of the other starters, and the
     * handler passes it to insertTag unchanged.
     */
    public static void addTag(Context context, String recordingId, String label, long position) {
        start(context, new Intent(ACTION_ADD_TAG)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_POSITION, position));
    }

    /**
     * Only tag_label is written; the tag's position and its links stay as they are.
     */
    public static void renameTag(Context context, String tagId, String label) {
        start(context, new Intent(ACTION_RENAME_TAG)
                .putExtra(EXTRA_TAG_ID, tagId)
                .putExtra(EXTRA_LABEL, label));
    }

    /**
     * Deletes the tag if it belongs to the recording.
     */
    public static void deleteTag(Context context, String recordingId, String tagId) {
        start(context, new Intent(ACTION_DELETE_TAG)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_TAG_ID, tagId));
    }

    /**
     * The recording's _data, or null without a row.
     */
    private String queryData(long recordingId) {
        // The long id becomes the path segment that Recordings.recordingUri appends.
        return Recordings.queryData(getContentResolver(), String.valueOf(recordingId));
    }

    /**
     * The file a _data value names, or null when it is not on the device.
     */
    public static File localFile(String data) {
        // Only a value with the file: scheme names a device copy, so "file:/sdcard/a.m4a" gives
        // that File, while null or any other scheme gives null. URI.create throws
        // IllegalArgumentException on a value that is not a valid URI.
        return data != null && data.startsWith("file:") ? new File(URI.create(data)) : null;
    }

    /**
     * Does nothing for null, for a value that is not a file: URI, or for a file that is already
     * gone. A failed delete is only logged, and the caller carries on.
     */
    public static void deleteLocalFile(String data) {
        final File file = localFile(data);
        if (file != null && file.exists() && !file.delete()) {
            Logger.warn(logTag, "Failed to delete " + file);
        }
    }

    /**
     * Builds the placeholder list for an IN clause, so a count of 3 gives "?,?,?".
     */
    private static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * The tag row is inserted first because the link row needs its id, which is read from the uri
     * that insert returns. The link row then goes through the recording's tags uri with both the
     * recording id and the new tag id.
     */
    private void insertTag(String recordingId, String label, long position) {
        final ContentResolver resolver = getContentResolver();
        final ContentValues tag = new ContentValues(2);
        tag.put("tag_label", label);
        tag.put("tag_position", position);
        final Uri tagUri = resolver.insert(Tags.CONTENT_URI, tag);

        final ContentValues link = new ContentValues(2);
        link.put("recording_id", recordingId);
        link.put("tag_id", Tags.getTagId(tagUri));
        resolver.insert(Recordings.buildTagsUri(recordingId), link);
    }

    /**
     * The file is read before anything is written. If the checksum cannot be computed, neither the
     * row nor any of its tags is inserted.
     */
    private void handleSaveRecording(Intent intent) {
        final File file = new File(intent.getStringExtra(EXTRA_PATH));
        final ContentValues values = new ContentValues();
        try {
            values.put("recording_checksum", Checksums.compute(file));
        } catch (IOException e) {
            Logger.warn(logTag, "Recording not saved, file unreadable: " + file + " " + e);
            return;
        }
        // _data holds the file as a file: URI, the form localFile expects when the row is read
        // back.
        values.put("_data", file.toURI().toString());
        values.put("_size", file.length());
        values.put("_display_name", file.getName());
        values.put("mime_type", intent.getStringExtra(EXTRA_MIME_TYPE));
        values.put("recording_title", intent.getStringExtra(EXTRA_TITLE));
        values.put("recording_duration", intent.getLongExtra(EXTRA_DURATION, 0));
        // Stored in seconds since the epoch, not milliseconds.
        values.put("recording_date_added", System.currentTimeMillis() / 1000);
        values.put("recording_starred", intent.getBooleanExtra(EXTRA_STARRED, false) ? 1 : 0);
        // The default is -1 when the extra is missing. Any id of 0 or below leaves
        // recording_category_id out of the row, so the column stays NULL.
        final long categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, -1);
        if (categoryId > 0) {
            values.put("recording_category_id", categoryId);
        }
        // The new row's id is read back from the uri that insert returns, and it ties each tag to
        // this recording.
        final String recordingId = Recordings.getRecordingId(getContentResolver().insert(Recordings.CONTENT_URI, values));

        final long[] positions = intent.getLongArrayExtra(EXTRA_TAG_POSITIONS);
        final String[] labels = intent.getStringArrayExtra(EXTRA_TAG_LABELS);
        // The loop runs over positions, so labels must have at least as many entries; an empty tag
        // collection inserts no tags.
        for (int i = 0; i < positions.length; i++) {
            insertTag(recordingId, labels[i], positions[i]);
        }
    }

    /**
     * The title is always written, but the file is renamed only when it is on the device and the
     * rename succeeds.
     */
    private void handleRenameRecord(Intent intent) {
        final long recordingId = intent.getLongExtra(EXTRA_RECORDING_ID, -1);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // Leaves room for the title and, after a rename, for _data and _display_name.
        final ContentValues values = new ContentValues(3);
        values.put("recording_title", title);

        final File file = localFile(queryData(recordingId));
        if (file != null) {
            // The old extension is kept: "take.m4a" with the title "Interview" becomes
            // "Interview.m4a", and a file without an extension becomes just "Interview".
            final String extension = Files.getFileExtension(file.getName());
            final File renamed = new File(file.getParentFile(), extension.isEmpty() ? title : title + "." + extension);
            // A rename to the same name is skipped. Otherwise the file is renamed when replacing
            // is allowed or when no file has the new name. If renameTo returns false, _data and
            // _display_name keep the old name while the title still changes.
            if (!renamed.equals(file) && (intent.getBooleanExtra(EXTRA_REPLACE, false) || !renamed.exists())
                    && file.renameTo(renamed)) {
                values.put("_data", renamed.toURI().toString());
                values.put("_display_name", renamed.getName());
            }
        }
        // One update writes the title and, after a rename, the new _data and _display_name
        // together.
        getContentResolver().update(Recordings.recordingUri(String.valueOf(recordingId)), values, null, null);
    }

    private void handleDeleteRecords(Intent intent) {
        // The file is deleted before the row because queryData needs the row to find the path; an
        // id without a row deletes nothing from disk.
        for (long recordingId : intent.getLongArrayExtra(EXTRA_RECORDING_IDS)) {
            deleteLocalFile(queryData(recordingId));
            getContentResolver().delete(Recordings.recordingUri(String.valueOf(recordingId)), null, null);
        }
    }

    private void handleDeleteRecordings(Intent intent) {
        final ArrayList<String> cloudIds = intent.getStringArrayListExtra(EXTRA_CLOUD_IDS);
        // With no cloud ids there is nothing to query or delete.
        if (cloudIds.isEmpty()) {
            return;
        }
        // The same selection and arguments serve both the query for files and the delete of rows,
        // so both act on the same set; two ids give "recording_cloud_id IN (?,?)".
        final String selection = "recording_cloud_id IN (" + placeholders(cloudIds.size()) + ")";
        final String[] selectionArgs = cloudIds.toArray(new String[cloudIds.size()]);
        final ContentResolver resolver = getContentResolver();
        // The device files of the matching rows are deleted first, while their _data can still be
        // read.
        final Cursor cursor = resolver.query(Recordings.CONTENT_URI, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    deleteLocalFile(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        resolver.delete(SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI), selection, selectionArgs);
    }

    private void handleMoveRecords(Intent intent) {
        // A missing extra means device storage. If the chosen volume is null, the whole batch
        // stops before any file moves.
        final StorageVolume volume = intent.getBooleanExtra(EXTRA_TO_PRIMARY_STORAGE, true)
                ? Environment.getDeviceStorage() : Environment.getMemoryCardStorage();
        if (volume == null) {
            Logger.warn(logTag, "No volume to move recordings to");
            return;
        }
        // mkdirs creates the recordings folder when it is missing and leaves an existing folder as
        // it is.
        final File directory = volume.getRecordingsDir();
        directory.mkdirs();
        final ContentResolver resolver = getContentResolver();
        for (long recordingId : intent.getLongArrayExtra(EXTRA_RECORDING_IDS)) {
            // Recordings without a device copy are skipped.
            final File file = localFile(queryData(recordingId));
            if (file == null) {
                continue;
            }
            // The file keeps its name in the new folder, and a recording that is already in that
            // folder is skipped.
            final File moved = new File(directory, file.getName());
            if (moved.equals(file)) {
                continue;
            }
            try {
                // On failure the row keeps its old _data, and the loop moves on to the next id.
                Files.move(file, moved);
            } catch (IOException e) {
                Logger.warn(logTag, "Failed to move " + file + " " + e);
                continue;
            }
            final String id = String.valueOf(recordingId);
            final String data = moved.toURI().toString();
            // A recording that stood at the destination has been replaced by this one.
            resolver.delete(Recordings.CONTENT_URI, "_data=? AND _id<>?", new String[]{data, id});
            final ContentValues values = new ContentValues(1);
            values.put("_data", data);
            // This update comes after the delete above, so the row whose file was replaced is gone
            // before this row takes over its _data.
            resolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(id)), values, null, null);
        }
    }

    private void handleSetStarred(Intent intent) {
        final ContentValues values = new ContentValues(1);
        values.put("recording_starred", intent.getBooleanExtra(EXTRA_STARRED, false) ? 1 : 0);
        // A missing id gives -1, which builds the uri of recording "-1".
        getContentResolver().update(Recordings.recordingUri(String.valueOf(intent.getLongExtra(EXTRA_RECORDING_ID, -1))),
                values, null, null);
    }

    /**
     * Only the device keeps this choice, so it is written as the sync adapter; the next sync
     * downloads the file or drops the device copy.
     */
    private void handleSetSaveLocally(Intent intent) {
        // A missing state writes SaveLocallyState.NONE.value.
        final int state = intent.getIntExtra(EXTRA_SAVE_LOCALLY_STATE, SaveLocallyState.NONE.value);
        final ContentValues values = new ContentValues(1);
        values.put("recording_save_locally_state", state);
        getContentResolver().update(SyncAdapterUris.asSyncAdapterUri(
                Recordings.recordingUri(String.valueOf(intent.getLongExtra(EXTRA_RECORDING_ID, -1)))), values, null, null);
        // Both branches ask for a sync only after the row holds the new state.
        if (state == SaveLocallyState.DO_NOT_SAVE_REQUESTED.value) {
            SyncUtils.requestSyncWithFlags(this, 32);
        } else {
            SyncUtils.requestSync(this);
        }
    }

    private void handleRenameTag(Intent intent) {
        final ContentValues values = new ContentValues(1);
        values.put("tag_label", intent.getStringExtra(EXTRA_LABEL));
        // Only tag_label changes, and the tag stays linked to the same recordings.
        getContentResolver().update(Tags.tagUri(intent.getStringExtra(EXTRA_TAG_ID)), values, null, null);
    }

    private void handleDeleteTag(Intent intent) {
        // The selection keeps only tag ids linked to the given recording. A tag id that belongs to
        // another recording, or a recording id without links, matches no row, so nothing is
        // deleted. The tags_deleted trigger removes the deleted tag's links.
        getContentResolver().delete(Tags.tagUri(intent.getStringExtra(EXTRA_TAG_ID)),
                "_id IN (SELECT tag_id FROM recordings_tags WHERE recording_id=?)",
                new String[]{intent.getStringExtra(EXTRA_RECORDING_ID)});
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ADD_TAG has no handler of its own and goes straight to insertTag, and a missing position
        // becomes 0.
        final String action = intent.getAction();
        if (ACTION_SAVE_RECORDING.equals(action)) {
            handleSaveRecording(intent);
        } else if (ACTION_RENAME_RECORD.equals(action)) {
            handleRenameRecord(intent);
        } else if (ACTION_DELETE_RECORDS.equals(action)) {
            handleDeleteRecords(intent);
        } else if (ACTION_DELETE_RECORDINGS.equals(action)) {
            handleDeleteRecordings(intent);
        } else if (ACTION_MOVE_RECORDS.equals(action)) {
            handleMoveRecords(intent);
        } else if (ACTION_SET_STARRED.equals(action)) {
            handleSetStarred(intent);
        } else if (ACTION_SET_SAVE_LOCALLY.equals(action)) {
            handleSetSaveLocally(intent);
        } else if (ACTION_ADD_TAG.equals(action)) {
            insertTag(intent.getStringExtra(EXTRA_RECORDING_ID), intent.getStringExtra(EXTRA_LABEL),
                    intent.getLongExtra(EXTRA_POSITION, 0));
        } else if (ACTION_RENAME_TAG.equals(action)) {
            handleRenameTag(intent);
        } else if (ACTION_DELETE_TAG.equals(action)) {
            handleDeleteTag(intent);
        } else {
            Logger.warn(logTag, "Unknown action: " + action);
        }
    }
}
