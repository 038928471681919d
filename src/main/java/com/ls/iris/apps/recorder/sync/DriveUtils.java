/*
 * Static helpers around the Drive client. They read and add app properties on a File, build search
 * queries by folder, title and MIME type, create folders, queue batch requests that move a file to
 * a folder, and refresh a recording's stored download URL from its Drive copy. The query builders
 * all end in listFilesByQuery. moveToFolder only queues requests on the caller's BatchRequest, and
 * failures reach the SyncCallback through the batch callback classes once the caller executes the
 * batch.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.util.DbUtils;
import com.ls.iris.common.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DriveUtils {

    /**
     * Scans the properties in list order and returns the value of the first one whose key matches;
     * it returns null when there are no properties or no match.
     */
    public static String getAppProperty(File file, String key) {
        final List<Property> props = file.getProperties();
        if (props == null || props.isEmpty()) {
            return null;
        }
        for (Property prop : props) {
            if (prop != null && prop.get("key").equals(key)) {
                // Only the key is compared, not visibility, so with duplicate keys the earliest
                // property wins.
                return (String)prop.get("value");
            }
        }
        return null;
    }

    /**
     * Gets the latest downloadUrl of the remote copy of the recording whose _data is dataUri
     * and stores it as the recording's _data.
     * Returns null if the recording or its remote copy can't be found or has no downloadUrl.
     */
    public static String refreshDownloadUrl(Drive driveService, ContentResolver contentResolver, Uri dataUri) {
        String recordingId = null;
        String remoteId = null;

        // Finds the recording by its current _data value; when several rows match, only the first
        // is used.
        final Cursor cursor = contentResolver.query(Recordings.contentUri, new String[] { BaseColumns._ID, "recording_cloud_id" }, "_data=?", new String[] { dataUri.toString() }, null);
        if (cursor == null) {
            Logger.debug("GoogleDriveUtils","refreshDownloadUrl() Query returned null");
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                recordingId = DbUtils.sanitize(cursor.getString(0));
                remoteId = cursor.getString(1);
            } else {
                Logger.debug("GoogleDriveUtils","refreshDownloadUrl() Query returned empty cursor");
                return null;
            }
        } finally {
            // Closed in finally, so the cursor is also released on the early return for an empty
            // result.
            cursor.close();
        }

        if (remoteId == null) {
            Logger.debug("GoogleDriveUtils","refreshDownloadUrl() Cloud id returned null");
            return null;
        }

        final File remoteFile;
        try {
            // A blocking network call. On an I/O error the method returns null and leaves _data
            // unchanged.
            remoteFile = driveService.files().get(remoteId).execute();
        } catch (IOException e) {
            Logger.debug("GoogleDriveUtils","refreshDownloadUrl() failed to get remote File: " + e);
            return null;
        }

        final String downloadUrl = remoteFile.getDownloadUrl();
        if (downloadUrl == null) {
            Logger.debug("GoogleDriveUtils","refreshDownloadUrl() getDownloadUrl() returned null");
            return null;
        }

        final ContentValues cv = new ContentValues(1);
        cv.put("_data", downloadUrl);
        // The update's row count is not checked, so the URL is returned even if no row changed.
        contentResolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.forId(recordingId)), cv, null, null);
        return downloadUrl;
    }

    public static List<File> listFilesByQuery(
            Drive drive,
            String query) throws IOException {
        // Makes one request and reads no page token, so only the first page of matches is
        // returned.
        final List<File> files = drive.files().list().setQ(query).execute().getItems();
        if (files == null) {
            // A missing item list becomes an IOException, so callers handle it like any other
            // network failure.
            throw new IOException("Items are null");
        }
        return files;
    }

    /**
     * Example: folderId "f1", mimeType "audio/mp4" and title "a" give 'f1' in parents and
     * mimeType='audio/mp4' and trashed=false and hidden=false and title='a' before sanitizing. A
     * quote or backslash in the title is escaped. A null mimeType drops that clause.
     */
    public static List<File> listFilesByTitle(
            Drive drive,
            String title,
            String folderId,
            String mimeType) throws IOException {
        final StringBuilder sb = new StringBuilder();
        // Only the title is escaped; folderId and mimeType are inserted as given.
        sb.append('\'').append(folderId).append('\'').append(" in parents");
        if (mimeType != null) {
            sb.append(" and mimeType='").append(mimeType).append('\'');
        }
        // Backslashes are doubled before quotes are escaped, so the title it's becomes it\'s
        // rather than it\\'s.
        sb.append(" and trashed=false and hidden=false and title='").append(title.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        return listFilesByQuery(drive, DbUtils.sanitize(sb.toString()));
    }

    public static List<File> listChildrenByMimeTypes(
            Drive drive,
            String folderId,
            String... mimeTypes) throws IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append('\'').append(folderId).append('\'').append(" in parents");
        sb.append(" and trashed=false");
        // Example: types a and b add and (mimeType='a' or mimeType='b'). With no types, no MIME
        // clause is added and every untrashed child matches.
        if (mimeTypes.length != 0) {
            sb.append(" and (");
        }
        for (int i = 0; i < mimeTypes.length; i++) {
            sb.append("mimeType='").append(mimeTypes[i]).append('\'');
            if (i == mimeTypes.length - 1) {
                sb.append(')');
            } else {
                sb.append(" or ");
            }
        }
        return listFilesByQuery(drive, DbUtils.sanitize(sb.toString()));
    }

    /**
     * The new property is appended without removing an older one with the same key, and
     * getAppProperty returns the first match, so an older value would still be the one read.
     */
    public static void setAppProperty(File file, String key, String value) {
        final Property prop = new Property();
        prop.set("key", key);
        prop.set("value", value);
        prop.set("visibility", "PUBLIC");
        List<Property> props = file.getProperties();
        // A file with no property list gets a new list, which is then set on the file.
        if (props == null) {
            props = new ArrayList<>();
        }
        props.add(prop);
        file.setProperties(props);
    }

    public static void moveToFolder(
            Drive drive,
            File driveFile,
            String folderId,
            BatchRequest batch,
            SyncCallback callback,
            SyncResult result) throws IOException {

        ParentReference targetFolderRef = null;
        // driveFile must carry its parent list, because getParents is iterated without a null
        // check.
        for (ParentReference ref : driveFile.getParents()) {
            if (folderId.equals(ref.getId())) {
                targetFolderRef = ref;
                break;
            }
        }

        final String recordingId = driveFile.getId();
        final ParentCallback parentCallback = new ParentCallback(result, callback);
        final FileCallback fileCallback = new FileCallback(result, callback);
        final VoidCallback voidCallback = new VoidCallback(result, callback);

        // Example: parents [A, B] with folderId B drops B from the local list, so only A gets a
        // delete. Parents [A] with folderId C queues an insert of C and a delete of A.
        if (targetFolderRef != null) {
            // This changes driveFile's own parent list in place, so the caller's object no longer
            // lists the target folder.
            driveFile.getParents().remove(targetFolderRef);
        } else {
            // Add new parent
            final ParentReference parent = new ParentReference();
            parent.setId(folderId);
            drive.parents().insert(recordingId, parent).queue(batch, parentCallback);
        }

        // Remove every other parent
        for (ParentReference parent : driveFile.getParents()) {
            drive.parents().delete(recordingId, parent.getId()).queue(batch, voidCallback);
        }

        // A touch is queued on every call, so the file's modified time changes even when the file
        // was already only in the target folder.
        drive.files().touch(recordingId).queue(batch, fileCallback);
    }

    /**
     * Inserts a new item with the given title and MIME type under a single parent and returns
     * Drive's copy of it, including its new id. No check is made for an existing item with the
     * same title.
     */
    public static File createFolder(
            Drive drive,
            String parentFolderId,
            String title,
            String mimeType) throws IOException {
        final File desiredFile = new File();
        desiredFile.setTitle(title);
        desiredFile.setMimeType(mimeType);
        final ParentReference parentRef = new ParentReference();
        parentRef.setId(parentFolderId);
        desiredFile.setParents(Collections.singletonList(parentRef));
        return drive.files().insert(desiredFile).execute();
    }

    public DriveUtils() {
    }
}
