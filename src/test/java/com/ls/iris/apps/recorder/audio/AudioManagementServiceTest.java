/*
 * Robolectric tests for the static requests of AudioManagementService against the recordings
 * provider. Each test writes a small file, saves it as a take with three tags, then renames,
 * moves, deletes or flags it and reads rows back through the content resolver. Every request only
 * takes effect once ServiceHost.runStartedServices delivers the started service intents, so each
 * check follows that call. The NewProcess rule drops the app's singletons after each test, so one
 * test's settings cannot leak into the next.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.sync.SaveLocallyState;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.Environment;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;
import com.ls.iris.engines.soundprocessing.recorder.output.RecordedAudioFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioManagementServiceTest {

    /**
     * Takes are written here, outside the device's recordings directory, so a move into that
     * directory changes their path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public NewProcess newProcess = new NewProcess();

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Creates the parent directories first, because a destination inside the recordings directory
     * may not exist yet in a fresh test.
     */
    private static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Returns null when the provider has no row for the id, which the tests use to prove a
     * deletion. Every column is read as a string, so a duration compares as "4000" and a null
     * category stays null.
     */
    private String[] row(String recordingId, String... columns) {
        Cursor cursor = resolver.query(Recordings.recordingUri(recordingId), columns, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = cursor.getString(i);
            }
            return values;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists the tags by position as "position=label" joined by spaces, for example "1000=Tag 1
     * 2000=Tag 2", so one string comparison checks positions, labels and order.
     */
    private String tags(String recordingId) {
        Cursor cursor = resolver.query(Recordings.buildTagsUri(recordingId), new String[]{"tag_position", "tag_label"}, null, null, "tag_position");
        StringBuilder tags = new StringBuilder();
        while (cursor.moveToNext()) {
            tags.append(cursor.getLong(0)).append('=').append(cursor.getString(1)).append(' ');
        }
        cursor.close();
        return tags.toString().trim();
    }

    /**
     * Looks a tag up by its label; each label is unique within these tests.
     */
    private String tagId(String recordingId, String label) {
        Cursor cursor = resolver.query(Recordings.buildTagsUri(recordingId), new String[]{"_id"}, "tag_label=?", new String[]{label}, null);
        cursor.moveToFirst();
        String id = cursor.getString(0);
        cursor.close();
        return id;
    }

    /**
     * Saves a 4000 ms AAC take titled "Take" whose tags are added out of order, 3000 then 1000
     * then 2000, each labelled by whole seconds, so 3000 becomes "Tag 3". The new row's id is then
     * found by its _data column, the file's URI.
     */
    private String saveTake(File file) {
        RecordingFile take = new RecordingFile(file.getPath());
        take.setDuration(4000);
        RecordedAudioFile recorded = new RecordedAudioFile(take, RecorderFactory.AAC);
        TagsCollection2 tags = new TagsCollection2();
        for (long position : new long[]{3000, 1000, 2000}) {
            Tag tag = new Tag(position);
            tag.setLabel("Tag " + position / 1000);
            tags.addTag(tag);
        }
        AudioManagementService.saveRecording(app, recorded, "Take", recorded.getRecordingData(), -1, true, tags);
        // The save runs as a started service, so the row does not exist until the intents are
        // delivered.
        ServiceHost.runStartedServices();
        Cursor cursor = resolver.query(Recordings.CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{file.toURI().toString()}, null);
        cursor.moveToFirst();
        String id = cursor.getString(0);
        cursor.close();
        return id;
    }

    @Test
    public void savesATakeWithItsTagsThenRenamesStarsAndEditsTags() throws IOException {
        File file = write(new File(folder.getRoot(), "take.aac"), "audio");
        String id = saveTake(file);

        assertEquals(Arrays.asList("Take", "4000", "audio/aac", "1", "take.aac", null),
                Arrays.asList(row(id, "recording_title", "recording_duration", "mime_type", "recording_starred", "_display_name", "recording_category_id")));
        assertEquals("1000=Tag 1 2000=Tag 2 3000=Tag 3", tags(id));

        // These three requests are only queued; the file is renamed within its folder, to
        // Interview.aac, once they run.
        AudioManagementService.renameRecord(app, Long.parseLong(id), "Interview", false);
        AudioManagementService.setStarred(app, Long.parseLong(id), false);
        AudioManagementService.addTag(app, id, "Tag 4", 3500);
        ServiceHost.runStartedServices();
        File renamed = new File(folder.getRoot(), "Interview.aac");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        assertEquals(Arrays.asList("Interview", renamed.toURI().toString(), "0"),
                Arrays.asList(row(id, "recording_title", "_data", "recording_starred")));

        // A rename never overwrites another file unless asked to
        write(new File(folder.getRoot(), "Other.aac"), "other");
        // Other.aac already exists and overwriting is not asked for, so the title and path stay
        // "Interview" and Interview.aac.
        AudioManagementService.renameRecord(app, Long.parseLong(id), "Other", false);
        ServiceHost.runStartedServices();
        assertEquals(Arrays.asList("Other", renamed.toURI().toString()), Arrays.asList(row(id, "recording_title", "_data")));

        AudioManagementService.renameTag(app, tagId(id, "Tag 4"), "Ending");
        // The recording id 999 does not own Tag 1, so Tag 1 survives; Tag 2, deleted with its own
        // recording's id, goes, and Tag 4 at 3500 now reads "Ending".
        AudioManagementService.deleteTag(app, "999", tagId(id, "Tag 1"));
        AudioManagementService.deleteTag(app, id, tagId(id, "Tag 2"));
        ServiceHost.runStartedServices();
        assertEquals("1000=Tag 1 3000=Tag 3 3500=Ending", tags(id));
    }

    @Test
    public void movesWithANameClashAndDeletesByIdAndByCloudId() throws IOException {
        String id = saveTake(write(new File(folder.getRoot(), "take.aac"), "new take"));
        File destination = new File(Environment.getDeviceStorage().getRecordingsDir(), "take.aac");
        // A second take already occupies the name take.aac in the recordings directory, so the
        // move below clashes with it.
        String replaced = saveTake(write(destination, "old take"));

        AudioManagementService.moveRecords(app, true, new long[]{Long.parseLong(id)});
        ServiceHost.runStartedServices();
        // After the clash the moved take holds the destination path, the older take's row is gone
        // and the source file is removed.
        assertEquals(destination.toURI().toString(), row(id, "_data")[0]);
        assertEquals(null, row(replaced, "_data"));
        assertFalse(new File(folder.getRoot(), "take.aac").exists());

        AudioManagementService.deleteRecords(app, new long[]{Long.parseLong(id)});
        ServiceHost.runStartedServices();
        assertFalse(destination.exists());
        assertEquals(null, row(id, "_data"));

        File synced = write(new File(folder.getRoot(), "synced.aac"), "synced");
        String syncedId = saveTake(synced);
        ContentValues cloud = new ContentValues();
        cloud.put("recording_cloud_id", "cloud-9");
        // The cloud id is written through the sync-adapter URI, as a sync would store it, so that
        // deleteRecordings can find the take by that id alone.
        resolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(syncedId)), cloud, null, null);
        AudioManagementService.deleteRecordings(app, new ArrayList<String>(Collections.singletonList("cloud-9")));
        ServiceHost.runStartedServices();
        assertFalse(synced.exists());
        assertEquals(null, row(syncedId, "_data"));
    }

    @Test
    public void keepOrDropTheDeviceCopyIsRecordedForTheNextSync() throws IOException {
        String id = saveTake(write(new File(folder.getRoot(), "take.aac"), "audio"));

        // keepOnDevice stores SAVE_REQUESTED and doNotKeepOnDevice replaces it with
        // DO_NOT_SAVE_REQUESTED; the stored number is compared as a string because row reads
        // strings.
        AudioManagementService.keepOnDevice(app, Long.parseLong(id));
        ServiceHost.runStartedServices();
        assertEquals(String.valueOf(SaveLocallyState.SAVE_REQUESTED.value), row(id, "recording_save_locally_state")[0]);

        AudioManagementService.doNotKeepOnDevice(app, Long.parseLong(id));
        ServiceHost.runStartedServices();
        assertEquals(String.valueOf(SaveLocallyState.DO_NOT_SAVE_REQUESTED.value), row(id, "recording_save_locally_state")[0]);
        assertTrue((SyncSettings.getInstance(app).getSyncFlags() & 32) != 0);
    }
}
