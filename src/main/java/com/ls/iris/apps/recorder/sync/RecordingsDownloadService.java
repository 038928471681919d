/*
 * Downloads the Drive copies of recordings marked to be kept on the device into the recordings
 * folder. onHandleIntent authenticates and collects rows whose save state is requested or in
 * progress and whose _data is still a remote URL, then calls download for each. download claims
 * the row by setting it to in progress, creates a unique file, fetches into it with get, and
 * retries once with a refreshed URL on access or not-found codes. Every state write is conditional
 * on the current state, so a state changed elsewhere meanwhile wins and the downloaded file is
 * dropped.
 */
package com.ls.iris.apps.recorder.sync;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.Environment;
import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the Drive copies of the recordings asked to be kept on the device into the recordings
 * folder, when sync may run. Started with an empty intent after a sync and at app start.
 */
public final class RecordingsDownloadService extends IntentService {

    private static final String TAG = "RecordingsDownload";

    public RecordingsDownloadService() {
        super("RecordingsDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The SyncResult is created only to satisfy the call; its stats are never read here.
        final DriveAuthenticator authenticator = SyncHelperBase.authenticateSyncAccount(this, new SyncResult());
        if (authenticator == null) {
            return;
        }

        // Rows left in progress come from a run that was killed: this service runs one at a time.
        final ContentResolver resolver = getContentResolver();
        // Rows are copied out first so the cursor is closed before any network work or row
        // updates.
        final List<String[]> rows = new ArrayList<>();
        // Excluding _data starting with file: skips rows already holding a local file; for the
        // others _data is the URL that download fetches.
        final Cursor cursor = resolver.query(Recordings.CONTENT_URI,
                new String[]{BaseColumns._ID, "_data", "recording_title", "mime_type", "_display_name"},
                "recording_save_locally_state IN (?,?) AND _data IS NOT NULL AND _data NOT LIKE ?",
                new String[]{String.valueOf(SaveLocallyState.SAVE_REQUESTED.value),
                        String.valueOf(SaveLocallyState.SAVE_IN_PROGRESS.value), "file:%"}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)});
            }
        } finally {
            cursor.close();
        }
        for (String[] row : rows) {
            download(authenticator, row[0], row[1], row[2], row[3], row[4]);
        }
    }

    /**
     * Downloads one recording and points its row at the file; on failure the request stays for
     * a later run.
     */
    private void download(DriveAuthenticator authenticator, String id, String url, String title, String mimeType,
                          String driveTitle) {
        final ContentResolver resolver = getContentResolver();
        final Uri uri = SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(id));
        final ContentValues state = new ContentValues(1);
        state.put("recording_save_locally_state", SaveLocallyState.SAVE_IN_PROGRESS.value);
        // Claims the row; zero rows updated means the row is gone or its state moved to NONE or
        // DO_NOT_SAVE_REQUESTED, so nothing is fetched.
        if (resolver.update(uri, state, "recording_save_locally_state IN (?,?)",
                new String[]{String.valueOf(SaveLocallyState.SAVE_REQUESTED.value),
                        String.valueOf(SaveLocallyState.SAVE_IN_PROGRESS.value)}) == 0) {
            return;
        }

        File file = null;
        try {
            final File dir = Environment.getRecordingVolume(this).getRecordingsDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The empty file is created before the request to reserve its name; every failure path
            // below deletes it.
            file = createUniqueFile(dir, baseName(title, driveTitle), extension(mimeType, driveTitle));
            int code = get(url, authenticator.getAuthToken(), file);
            // These statuses are treated as a stale download link: the URL is refreshed through
            // Drive and fetched once more into the same file, which FileOutputStream truncates.
            if (code == 401 || code == 403 || code == 404 || code == 410) {
                final String refreshed = DriveUtils.refreshDownloadUrl(authenticator.getDriveService(), resolver,
                        Uri.parse(url));
                if (refreshed != null) {
                    code = get(refreshed, authenticator.getAuthToken(), file);
                }
            }
            // Any status other than 200, including one from the retry, ends in the catch below.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }

            final ContentValues values = new ContentValues(4);
            // Storing the file URI in _data makes the row stop matching the query in
            // onHandleIntent.
            values.put("_data", file.toURI().toString());
            values.put("_size", file.length());
            values.put("_display_name", file.getName());
            values.put("recording_save_locally_state", SaveLocallyState.NONE.value);
            // Only while the download is still wanted.
            if (resolver.update(uri, values, "recording_save_locally_state=?",
                    new String[]{String.valueOf(SaveLocallyState.SAVE_IN_PROGRESS.value)}) == 0) {
                // The state changed during the download, so the file is discarded and the row
                // keeps its remote URL.
                file.delete();
            }
        } catch (IOException e) {
            Logger.debug(TAG, "Download of recording " + id + " failed: " + e);
            if (file != null) {
                file.delete();
            }
            // Back to requested only if still in progress, so the next run retries without
            // overriding a newer state.
            state.put("recording_save_locally_state", SaveLocallyState.SAVE_REQUESTED.value);
            resolver.update(uri, state, "recording_save_locally_state=?",
                    new String[]{String.valueOf(SaveLocallyState.SAVE_IN_PROGRESS.value)});
        }
    }

    /**
     * GETs the URL into the file with the bearer token; returns the HTTP status.
     */
    private static int get(String url, String token, File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // getResponseCode sends the request; the body is read only for 200, so on other codes
            // the file stays empty.
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    ByteStreams.copy(in, out);
                }
            }
            return code;
        } finally {
            // Runs on every path, including an IOException from the copy.
            connection.disconnect();
        }
    }

    /**
     * The recording's title made safe as a file name, else the Drive title without extension.
     */
    private static String baseName(String title, String driveTitle) {
        String name = title;
        if (name == null || name.trim().isEmpty()) {
            name = driveTitle == null ? "" : Files.getNameWithoutExtension(driveTitle);
        }
        // Replaces characters that are invalid in file names on common file systems, plus NUL; for
        // example "Talk: a/b" becomes "Talk_ a_b".
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00]", "_").trim();
        // Example: a null title and Drive title "Memo.m4a" give "Memo"; a title of only spaces and
        // a null Drive title give "recording".
        return name.isEmpty() ? "recording" : name;
    }

    /**
     * The extension of the recorder format with that MIME type, else the Drive title's.
     */
    private static String extension(String mimeType, String driveTitle) {
        // With a null file name there is no extension to compare, so the format is chosen by MIME
        // type alone.
        final RecorderFactory format = RecordingsUploader.formatOf(null, mimeType);
        if (format != null) {
            return format.extension;
        }
        // May be empty, in which case createUniqueFile adds no dot.
        return driveTitle == null ? "" : Files.getFileExtension(driveTitle);
    }

    /**
     * Creates "name.ext", or "name (n).ext" with the first free n.
     */
    private static File createUniqueFile(File dir, String name, String extension) throws IOException {
        final String suffix = extension.isEmpty() ? "" : "." + extension;
        for (int n = 0; n < 10000; n++) {
            final File file = new File(dir, (n == 0 ? name : name + " (" + n + ")") + suffix);
            // createNewFile creates the file only if it is absent and in one step, so two
            // downloads never get the same file; for "Memo" and "m4a" it tries Memo.m4a, Memo
            // (1).m4a, and so on up to Memo (9999).m4a.
            if (file.createNewFile()) {
                return file;
            }
        }
        throw new IOException("No free file name for " + name + suffix + " in " + dir);
    }
}
