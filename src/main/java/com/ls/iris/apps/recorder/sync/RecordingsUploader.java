package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the recordings that have a local file but no Drive copy yet into the sync folder. Used
 * by the sync (flag 4) and by RecordingsUploadService.
 */
final class RecordingsUploader {

    private static final String TAG = "RecordingsUploader";

    /**
     * Held while recordings are uploaded or matched against the Drive listing, so that the sync
     * and the upload service never upload a row twice nor see a half-done upload.
     */
    static final Object LOCK = new Object();

    private static final String[] PENDING_PROJECTION = {
            BaseColumns._ID, "_data", "mime_type", "recording_title", "recording_duration",
            "recording_date_added", "recording_starred", "recording_category_id", "recording_checksum"};

    private RecordingsUploader() {
    }

    /**
     * Uploads every pending recording; a row whose file is gone is skipped. After at least one
     * upload the account's other devices are told to fetch. False if any upload failed.
     */
    static boolean uploadPending(Context context, Drive drive, String folderId, Account account,
                                 SyncResult syncResult) {
        synchronized (LOCK) {
            final ContentResolver resolver = context.getContentResolver();
            final Cursor cursor = resolver.query(Recordings.CONTENT_URI, PENDING_PROJECTION,
                    "recording_cloud_id IS NULL AND _data LIKE ?", new String[]{"file:%"}, null);
            if (cursor == null) {
                Logger.debug(TAG, "Query of pending recordings returned null");
                return false;
            }
            final Map<String, String> categoryCloudIds = categoryCloudIds(resolver);
            boolean allUploaded = true;
            int uploaded = 0;
            try {
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(0);
                    final java.io.File local = new java.io.File(URI.create(cursor.getString(1)));
                    if (!local.isFile()) {
                        Logger.debug(TAG, "Not uploading recording " + id + ", file missing: " + local);
                        continue;
                    }
                    final RecorderFactory format = formatOf(local.getName(), cursor.getString(2));
                    if (format == null) {
                        Logger.debug(TAG, "Not uploading recording " + id + ", not a recorder format: " + local);
                        continue;
                    }
                    final String title = cursor.isNull(3)
                            ? Files.getNameWithoutExtension(local.getName()) : cursor.getString(3);
                    final File metadata = new File();
                    metadata.setTitle(title + "." + extensionOf(local.getName(), format));
                    metadata.setMimeType(format.mimeType);
                    final ParentReference parent = new ParentReference();
                    parent.setId(folderId);
                    metadata.setParents(Collections.singletonList(parent));
                    putProperties(metadata, title, cursor.getLong(4), cursor.getLong(5), cursor.getInt(6) > 0,
                            cursor.isNull(7) ? null : categoryCloudIds.get(cursor.getString(7)), cursor.getString(8));
                    try {
                        final File inserted = drive.files()
                                .insert(metadata, new FileContent(format.mimeType, local)).execute();
                        syncResult.stats.numInserts++;
                        if (!storeCloudId(resolver, id, format.mimeType, inserted)) {
                            // Deleted, or uploaded by someone else, meanwhile: drop this copy.
                            drive.files().trash(inserted.getId()).execute();
                            continue;
                        }
                        uploaded++;
                    } catch (GoogleJsonResponseException e) {
                        // Refused for this file only: go on with the others.
                        syncResult.stats.numIoExceptions++;
                        allUploaded = false;
                        Logger.debug(TAG, "Upload of recording " + id + " refused: " + e);
                    }
                }
            } catch (IOException e) {
                syncResult.stats.numIoExceptions++;
                allUploaded = false;
                Logger.debug(TAG, "Upload failed: " + e);
            } finally {
                cursor.close();
            }
            if (uploaded > 0) {
                ParseNotificationManager.getInstance(context)
                        .sendNotification(SyncNotifications.createRecordingsFetchNotification(account.name));
            }
            return allUploaded;
        }
    }

    /**
     * Links the row to its Drive copy; false when the row is gone or has a cloud id already.
     */
    private static boolean storeCloudId(ContentResolver resolver, String id, String mimeType, File inserted) {
        final ContentValues values = new ContentValues(4);
        values.put("mime_type", mimeType);
        values.put("recording_cloud_id", inserted.getId());
        values.put("recording_cloud_sync_status", SyncStatus.SYNCED.value);
        values.put("recording_cloud_modified", modifiedMillis(inserted));
        return resolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(id)), values,
                "recording_cloud_id IS NULL", null) > 0;
    }

    /**
     * The Drive file's modifiedDate in ms, 0 when it has none.
     */
    static long modifiedMillis(File file) {
        return file.getModifiedDate() == null ? 0 : file.getModifiedDate().getValue();
    }

    /**
     * Local category ids mapped to the cloud ids of the categories that have one.
     */
    static Map<String, String> categoryCloudIds(ContentResolver resolver) {
        final Map<String, String> ids = new HashMap<>();
        final Cursor cursor = resolver.query(CategoriesContract.categoriesUri,
                new String[]{BaseColumns._ID, "category_cloud_id"}, "category_cloud_id IS NOT NULL", null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.put(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * The recorder format of a file by its extension, else by its MIME type; null for neither.
     * Either argument may be null.
     */
    static RecorderFactory formatOf(String fileName, String mimeType) {
        final String extension = fileName == null ? "" : Files.getFileExtension(fileName);
        for (RecorderFactory format : RecorderFactory.values()) {
            if (format.extension.equalsIgnoreCase(extension)) {
                return format;
            }
        }
        for (RecorderFactory format : RecorderFactory.values()) {
            if (format.mimeType.equals(mimeType)) {
                return format;
            }
        }
        return null;
    }

    /**
     * The file name's own extension, else the format's.
     */
    static String extensionOf(String fileName, RecorderFactory format) {
        final String extension = fileName == null ? "" : Files.getFileExtension(fileName);
        return extension.isEmpty() ? format.extension : extension;
    }

    /**
     * Every MIME type a recording can have on Drive.
     */
    static String[] recordingMimeTypes() {
        final RecorderFactory[] formats = RecorderFactory.values();
        final String[] types = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            types[i] = formats[i].mimeType;
        }
        return types;
    }

    /**
     * Replaces the Drive file's properties with the recording's metadata; a null category or
     * checksum is left out.
     */
    static void putProperties(File file, String title, long duration, long dateAdded, boolean starred,
                              String categoryCloudId, String checksum) {
        file.setProperties(null);
        DriveUtils.setAppProperty(file, "title", title);
        DriveUtils.setAppProperty(file, "duration", String.valueOf(duration));
        DriveUtils.setAppProperty(file, "date_added", String.valueOf(dateAdded));
        DriveUtils.setAppProperty(file, "starred", starred ? "1" : "0");
        if (categoryCloudId != null) {
            DriveUtils.setAppProperty(file, "category", categoryCloudId);
        }
        if (checksum != null) {
            DriveUtils.setAppProperty(file, "checksum", checksum);
        }
    }
}
