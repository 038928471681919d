/*
 * Checks that the scanning intent service adds audio files from the directories it is given to the
 * recordings library, and follows a file that moves. scan() sends the scan action with the
 * directories as an extra and runs the service on the test thread, so the library is already
 * updated when it returns. write() creates each file and registers a 1500 ms duration for its
 * path, and library() renders the stored rows for comparison. The tests cover repeated scans, a
 * missing directory, a moved file and a scan with no directory extra.
 */
package com.ls.iris.apps.recorder.audio;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.provider.Recordings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerServiceTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passing null leaves the extra out entirely, which is how the service is reached with no
     * directory list.
     */
    private void scan(File... directories) {
        Intent intent = new Intent("com.ls.iris.apps.recorder.ACTION_SCAN_DIRS");
        if (directories != null) {
            intent.putExtra("extra.EXTRA_DIRECTORIES", directories);
        }
        // create() followed by handleIntent() delivers the intent synchronously, so callers can
        // query the provider right away.
        Robolectric.buildIntentService(MediaScannerService.class, intent).create().handleIntent();
    }

    private static File write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        // The shadow retriever decodes nothing, so every written file gets a duration keyed by its
        // exact path, and library() expects 1500.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        return file;
    }

    /**
     * Builds one line per row as "title duration folder", ordered by title; _data holds a file
     * URI, so it is parsed as a URI to reach the parent folder's name.
     */
    private String library() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cursor = resolver.query(Recordings.CONTENT_URI, new String[]{"recording_title", "recording_duration", "_data"},
                null, null, "recording_title");
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append(' ').append(cursor.getLong(1)).append(' ')
                    .append(new File(java.net.URI.create(cursor.getString(2))).getParentFile().getName()).append('\n');
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void addsRecordingsOnceAndFollowsAMovedFile() throws IOException {
        File memos = folder.newFolder("memos");
        write(new File(memos, "call.aac"), "call");
        write(new File(memos, "lecture.wav"), "lecture");
        write(new File(memos, "notes.txt"), "notes");
        write(new File(memos, ".hidden.aac"), "hidden");

        // The second directory does not exist, and the scan still adds the files from memos; the
        // repeat scan must not add them twice.
        scan(memos, new File(folder.getRoot(), "missing"));
        scan(memos);
        // Only the two audio files appear: notes.txt and the dot-prefixed .hidden.aac are left
        // out, and the titles drop their extensions.
        assertEquals("call 1500 memos\nlecture 1500 memos\n", library());

        // The same content at a new path is the same recording
        File archive = folder.newFolder("archive");
        File moved = new File(archive, "call.aac");
        new File(memos, "call.aac").renameTo(moved);
        // Shadow metadata is keyed by path, so the new path needs its own duration entry before it
        // is scanned.
        ShadowMediaMetadataRetriever.addMetadata(moved.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // Only archive is scanned, yet the expected result still has two rows, with call now in
        // archive rather than a second call row.
        scan(archive);
        assertEquals("call 1500 archive\nlecture 1500 memos\n", library());
    }

    @Test
    public void ignoresAScanWithoutDirectories() {
        // The cast makes the varargs array itself null rather than an array holding one null, so
        // scan() puts no extra at all.
        scan((File[]) null);
        assertEquals("", library());
    }
}
