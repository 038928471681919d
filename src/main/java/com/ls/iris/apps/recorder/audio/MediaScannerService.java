/*
 * Adds recording files found in given directories to the recordings content provider, reconciling
 * them with rows already stored. onHandleIntent handles only the scan action, and scanDirectories
 * unpacks the directory array extra and calls scanDirectory for each existing directory. Each scan
 * lists matching files and computes their checksums, then queries stored rows with those
 * checksums. applyFileChanges then builds one batch: path updates for known checksums found at new
 * paths, and inserts with media metadata for new files. The batch is applied with one applyBatch
 * call per directory.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.util.ArrayUtil;
import com.ls.iris.common.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MediaScannerService extends IntentService {
    private static final String logTag = Logger.tagFor(MediaScannerService.class);

    public MediaScannerService () {
        super("MediaScannerSevice");
    }

    /**
     * Returns stored rows whose checksum matches any file in files, or an empty set if the
     * provider gives no cursor. files must be non-empty, because buildChecksumSelection throws
     * on an empty set.
     */
    private static Set<RecordingFile> queryExistingRecordings (ContentResolver resolver, Set<RecordingFile> files) {
        final String selection = RecordingQuery.buildChecksumSelection(files);
        final Cursor cursor = resolver.query(
                Recordings.CONTENT_URI,
                RecordingQuery.projection, selection, null, null
        );
        if (cursor == null) return Collections.emptySet();

        try {
            final Set<RecordingFile> existing = new HashSet<RecordingFile>(cursor.getCount());
            // Looping from moveToFirst until isAfterLast also covers an empty cursor, for which
            // isAfterLast is already true.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                existing.add(new RecordingFile(cursor));
            }
            return existing;
        } finally {
            // Closed in finally so the cursor is released even if a RecordingFile constructor
            // throws on a null column.
            cursor.close();
        }
    }

    private void scanDirectories(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.warn(logTag, "[Failure] Scan Dir failed. No EXTRA_DIRECTORIES parameter passed");
            return;
        }

        // The extra is read as a plain Object array and copied into a File array by
        // ArrayUtil.copyInto before the loop.
        final Object[] data = (Object[])extras.getSerializable("extra.EXTRA_DIRECTORIES");
        if (data == null) {
            Logger.warn(logTag, "[Failure] Scan Dir failed. No EXTRA_DIRECTORIES parameter passed");
            return;
        }

        final File[] dirs = new File[data.length];
        ArrayUtil.copyInto(data, dirs);

        for (File directory : dirs) {
            // Missing paths and plain files are skipped silently, so one bad entry does not stop
            // the remaining directories.
            if (!directory.exists()) continue;
            if (!directory.isDirectory()) continue;
            scanDirectory(directory);
        }
    }

    private void scanDirectory (File dir) {
        final Set<RecordingFile> filesToAdd = collectRecordings(dir);
        if (filesToAdd.isEmpty()) { // Skip if no recordings were found
            return;
        }

        final Set<RecordingFile> existingFiles = queryExistingRecordings(getContentResolver(), filesToAdd);

        // A failed batch is only logged, so scanning goes on with the next directory.
        try {
            applyFileChanges(dir, filesToAdd, existingFiles);
        } catch (RemoteException ex) {
            Logger.warn(logTag, "Adding files failed: " + ex);
        } catch (OperationApplicationException ex) {
            Logger.warn(logTag, "Adding files failed: " + ex);
        }
    }

    private void applyFileChanges (File dir, Set<RecordingFile> filesToAdd, Set<RecordingFile> existingFiles)
            throws RemoteException, OperationApplicationException {
        final ContentResolver resolver = getContentResolver();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // One ContentValues is reused for every insert and cleared at the end of each iteration,
        // so no field carries over to the next file.
        final ContentValues values = new ContentValues(6);

        nextFile: for (RecordingFile fileToAdd : filesToAdd) {
            for (RecordingFile existing : existingFiles) {
                if (fileToAdd.hasSameChecksum(existing)) {
                    if (!fileToAdd.hasSamePath(existing)) { // Same content at a new path: update the stored path
                        // Matching is by checksum alone, so a moved or renamed file keeps its row
                        // and has _data pointed at the new path. This update goes through the
                        // sync-adapter form of the URI, while the inserts below use the plain URI.
                        operations.add(ContentProviderOperation.newUpdate(SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI))
                                .withValue("_data", fileToAdd.path)
                                .withSelection(
                                        "_data=?",
                                        new String[]{existing.path}
                                ).build());
                    }
                    continue nextFile;
                }
            }

            try {
                // Paths are stored as file URI strings by RecordingFile, so the URI's path
                // component is what the retriever opens.
                retriever.setDataSource(URI.create(fileToAdd.path).getPath());
            } catch (IllegalArgumentException ex) {
                // IllegalArgumentException is rethrown and ends the whole scan; only other runtime
                // failures count as not a media file.
                throw ex;
            } catch (RuntimeException ex) {
                // Skip it instead of breaking everything
                Logger.warn(logTag, "addFiles(): Not a media file: " + fileToAdd.path + " " + ex);
                new File(URI.create(fileToAdd.path)).delete(); // Delete files that can't be read as media
                continue;
            }

            final String extractedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Duration stays 0 when the metadata is missing and is clamped to 0 if negative; for
            // example "12500" gives 12500 and "-1" gives 0.
            long duration = 0;
            if (extractedDuration != null) {
                duration = Long.parseLong(extractedDuration);
                if (duration < 0) duration = 0;
            }

            final File file = new File(URI.create(fileToAdd.path));

            // The title is the file name without its extension, so a file named take1.wav gets the
            // title take1.
            final String title = Files.getNameWithoutExtension(file.getName());

            values.put("_data", fileToAdd.path);
            values.put("recording_checksum", fileToAdd.checksum);
            values.put("recording_title", title);
            values.put("_size", file.length());
            values.put("_display_name", file.getName());
            values.put("mime_type",
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        Files.getFileExtension(file.getName())
                    )
            );
            values.put("recording_duration", duration);
            // lastModified is in milliseconds, so dividing by 1000 stores seconds; for example
            // 1500000 ms becomes 1500.
            values.put("recording_date_added", file.lastModified()/1000);

            operations.add(
                    ContentProviderOperation.newInsert(Recordings.CONTENT_URI)
                            .withValues(values)
                            .build()
            );

            values.clear();
        }

        // All updates and inserts for this directory go to the provider authority in a single
        // batch.
        resolver.applyBatch("com.ls.iris.apps.recorder.provider", operations);
    }

    private Set<RecordingFile> collectRecordings(File dir) {
        final Set<RecordingFile> filesToAdd = new HashSet<RecordingFile>();

        // Collect existing recordings
        final File[] files = dir.listFiles(new RecordingFileFilter());
        // The filter keeps only names matching a recorder file pattern, and listFiles returns null
        // when the directory can't be listed, which skips the loop.
        if (files != null) for (File file : files) {
            if (file == null) continue;

            try {
                filesToAdd.add(new RecordingFile(file));
            } catch (IOException ex) {
                // A file whose checksum can't be computed is left out of this scan instead of
                // failing it.
                Logger.warn(logTag, "Failed to compute checksum for file: " + file);
            }
        }

        return filesToAdd;
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        final String action = intent.getAction();

        if (action == null) {
            Logger.warn(logTag, "Unknown action");
            return;
        }

        if ("com.ls.iris.apps.recorder.ACTION_SCAN_DIRS".equals(action)) {
            scanDirectories(intent);
        }
    }
}
