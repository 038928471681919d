/*
 * Runs the Drive sync adapter end to end against a DriveServer and a Parse backend reader, with
 * one account and several simulated devices. setUp starts the server, points the
 * recorder.drive.rootUrl system property at it, reloads StartupConfig, initialises Parse and
 * registers the account. turnSyncOn saves sync settings and waits for this install's Parse
 * installation to show them. newDevice wipes the library, the recording files and the preferences,
 * then restarts the process, so one test can act as several devices in turn. sync() runs the
 * adapter on a thread of its own, and record() saves a real file through AudioManagementService,
 * so the flags and rows it sets are the ones a recording would set.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.StartupConfig;
import com.ls.iris.common.Environment;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;
import com.ls.iris.engines.soundprocessing.recorder.output.RecordedAudioFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.standins.drive.DriveServer;
import com.parse.Parse;
import com.parse.ParseBackendReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * One account is shared by every simulated device, which is what lets a later device pull the
     * library uploaded by an earlier one.
     */
    private final Account account = new Account("sync@example.com", "com.google");
    private DriveServer drive;

    @Before
    public void setUp() {
        drive = DriveServer.start();
        // StartupConfig.load() is called after the property is set, and the same pair is repeated
        // whenever the server is replaced.
        System.setProperty("recorder.drive.rootUrl", drive.rootUrl());
        StartupConfig.load();
        Parse.initialize(app, "app-id", "client-key");
        shadowOf(AccountManager.get(app)).addAccount(account);
    }

    @After
    public void tearDown() {
        // aFailedSyncCountsTheErrorAndKeepsItsFlags replaces the drive field with a new server, so
        // this closes whichever server is current.
        drive.close();
    }

    /** Turns sync on for the account as the settings screen saves it, and lets the device settle. */
    private void turnSyncOn() throws Exception {
        // Wi-Fi-only is turned off so that sync() is not held back by the device's network type.
        SyncSettings settings = SyncSettings.getInstance(app);
        settings.setWifiOnly(false);
        settings.setSyncEnabled(true, false);
        settings.setSyncAccount(account, false);
        final String uuid = AppSettings.getAppUuid(app);
        // Polls the Parse installations until the one with this app's uuid shows the account as
        // sync_account and lists channel_sync among its channels.
        Views.await(() -> {
            for (Map<String, Object> installation : ParseBackendReader.installations()) {
                if (uuid.equals(installation.get("app_uuid")) && account.name.equals(installation.get("sync_account"))
                        && String.valueOf(installation.get("channels")).contains("channel_sync")) {
                    return true;
                }
            }
            return false;
        });
        // Runs the services that the settings changes above queued, so later steps start from a
        // settled device.
        ServiceHost.runStartedServices();
    }

    /** A fresh install on another device: an empty library and no settings. */
    private void newDevice() throws Exception {
        // The wipe goes through sync-adapter URIs; in the provider tests such deletes queue no
        // cloud ids and set no flags, so this does not trash anything on Drive.
        resolver.delete(SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI), null, null);
        resolver.delete(SyncAdapterUris.asSyncAdapterUri(Tags.CONTENT_URI), null, null);
        resolver.delete(SyncAdapterUris.asSyncAdapterUri(CategoriesContract.CONTENT_URI), null, null);
        File[] files = Environment.getDeviceStorage().getRecordingsDir().listFiles();
        // listFiles returns null when the directory does not exist, and the loop then does
        // nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // These named preference files are cleared along with the default ones, so the next
        // process starts with no sync settings and no stored app uuid.
        for (String preferences : new String[]{"SyncSettings", "AppSettings", "CategorySync", "ParseNotifications"}) {
            app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().clear().commit();
        }
        // The restart makes the cleared preferences take effect before sync is turned on again.
        newProcess.restart();
        turnSyncOn();
    }

    /** Android's sync manager runs the adapter on its own thread. */
    private SyncResult sync() throws Exception {
        // The adapter records its errors and counts in this SyncResult rather than throwing.
        final SyncResult result = new SyncResult();
        Thread syncThread = new Thread(() ->
                new DriveSyncAdapter(app).onPerformSync(account, new Bundle(), "com.ls.iris.apps.recorder.provider", null, result));
        syncThread.start();
        // Waits for the sync thread to end, then runs the services it started.
        Views.await(() -> !syncThread.isAlive());
        ServiceHost.runStartedServices();
        return result;
    }

    /**
     * Writes the content as UTF-8 to "<title>.aac" in the recordings directory, then saves it with
     * a 3000 ms duration and one tag per position labelled "At <position>". It returns the new
     * row's id, looked up by title.
     */
    private String record(String title, String content, long categoryId, boolean starred, long... tagPositions) throws IOException {
        File file = new File(Environment.getDeviceStorage().getRecordingsDir(), title + ".aac");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        RecordingFile take = new RecordingFile(file.getPath());
        take.setDuration(3000);
        RecordedAudioFile recorded = new RecordedAudioFile(take, RecorderFactory.AAC);
        TagsCollection2 tags = new TagsCollection2();
        for (long position : tagPositions) {
            Tag tag = new Tag(position);
            tag.setLabel("At " + position);
            tags.addTag(tag);
        }
        // Memo passes -1 as categoryId; saving goes through the same service a finished take uses,
        // so it sets the same sync flags.
        AudioManagementService.saveRecording(app, recorded, title, recorded.getRecordingData(), categoryId, starred, tags);
        ServiceHost.runStartedServices();
        // The lookup takes the first row with this title, so titles must be unique within a test.
        return id("recording_title=?", title);
    }

    private String id(String selection, String value) {
        return rows(Recordings.CONTENT_URI, new String[]{"_id"}, selection, value).get(0)[0];
    }

    /**
     * An empty argument list becomes a null selectionArgs, and every column is read as a string.
     */
    private List<String[]> rows(Uri uri, String[] columns, String selection, String... args) {
        Cursor cursor = resolver.query(uri, columns, selection, args.length == 0 ? null : args, null);
        List<String[]> rows = new ArrayList<String[]>();
        while (cursor.moveToNext()) {
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = cursor.getString(i);
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * Returns the first file with this title in the account's Drive, or null when none has it.
     */
    private Map<String, Object> driveFile(String title) {
        for (Map<String, Object> file : drive.files(account.name)) {
            if (title.equals(file.get("title"))) {
                return file;
            }
        }
        return null;
    }

    /**
     * Downloads library.json, parses it as JSON and returns its categories array as text.
     */
    private String exportedCategories() throws Exception {
        return new JSONObject(new String(drive.content(account.name, (String) driveFile("library.json").get("id")),
                StandardCharsets.UTF_8)).getJSONArray("categories").toString();
    }

    @Test
    public void aLibrarySyncsToDriveAndToTheAccountsOtherDevices() throws Exception {
        // Another device of the account already listens for notices
        turnSyncOn();
        // This uuid is read before newDevice clears AppSettings, so it names the first device; the
        // push check at the end of this section expects notices sent to it.
        String otherDevice = AppSettings.getAppUuid(app);

        newDevice();
        ContentValues work = new ContentValues();
        work.put("category_name", "Work");
        work.put("category_color", 0xffff0000);
        long workId = Long.parseLong(CategoriesContract.getCategoryId(resolver.insert(CategoriesContract.CONTENT_URI, work)));
        record("Meeting", "meeting audio", workId, false, 1000, 2000);
        record("Memo", "memo audio", -1, true);

        // A clean first sync clears every flag to 0.
        SyncResult first = sync();
        assertFalse(first.toString(), first.hasError());
        assertEquals(0, SyncSettings.getInstance(app).getSyncFlags());
        // The recordings are uploaded into a Drive folder named Recorder, whose mime type ends in
        // "folder".
        assertTrue(driveFile("Recorder").get("mimeType").toString().endsWith("folder"));
        assertTrue(exportedCategories().contains("\"name\":\"Work\""));
        String meetingCloudId = (String) driveFile("Meeting.aac").get("id");
        assertArrayEquals("meeting audio".getBytes(StandardCharsets.UTF_8), drive.content(account.name, meetingCloudId));
        assertTrue(driveFile("Memo.aac").get("properties").toString().contains("starred"));
        // The two newest Parse tag entries both point at Meeting's Drive file id, one for each of
        // its tags at 1000 and 2000.
        assertEquals(Arrays.asList(meetingCloudId, meetingCloudId), Arrays.asList(
                ParseBackendReader.tags().get(ParseBackendReader.tags().size() - 2).get("recording_cloud_id"),
                ParseBackendReader.tags().get(ParseBackendReader.tags().size() - 1).get("recording_cloud_id")));
        for (String[] row : rows(Recordings.CONTENT_URI, new String[]{"recording_cloud_sync_status", "recording_cloud_id"}, null)) {
            assertEquals(String.valueOf(SyncStatus.SYNCED.value), row[0]);
        }
        // Both tags got a cloud id and SYNCED status.
        assertEquals(2, rows(Tags.CONTENT_URI, new String[]{"_id"}, "tag_cloud_id IS NOT NULL AND tag_cloud_sync_status=?",
                String.valueOf(SyncStatus.SYNCED.value)).size());
        assertFalse(ParseBackendReader.pushesFor(otherDevice).isEmpty());

        // A second device gets the library, remote-only, and keeps one recording on the device
        newDevice();
        // This device starts empty, so everything it then holds came from the sync.
        assertFalse(sync().hasError());
        assertEquals("Work", rows(CategoriesContract.CONTENT_URI, new String[]{"category_name"}, null).get(0)[0]);
        String meeting = id("recording_title=?", "Meeting");
        // A recording that is only in the cloud has a download URL under the server as its _data,
        // not a local path.
        assertTrue(rows(Recordings.recordingUri(meeting), new String[]{"_data"}, null).get(0)[0].startsWith(drive.rootUrl() + "download/"));
        assertEquals(2, rows(Recordings.buildTagsUri(meeting), new String[]{"tag_label"}, null).size());
        assertEquals("Work", rows(Recordings.buildRecordingUri(meeting), new String[]{"category_name"}, null).get(0)[0]);
        // keepOnDevice followed by a sync downloads the file, and _data then becomes a file URI
        // whose file holds the uploaded bytes.
        AudioManagementService.keepOnDevice(app, Long.parseLong(meeting));
        ServiceHost.runStartedServices();
        sync();
        String kept = rows(Recordings.recordingUri(meeting), new String[]{"_data"}, null).get(0)[0];
        assertArrayEquals("meeting audio".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(Uri.parse(kept).getPath()).toPath()));

        // Its changes reach Drive, and a third device
        AudioManagementService.renameRecord(app, Long.parseLong(id("recording_title=?", "Memo")), "Shopping list", false);
        ContentValues colour = new ContentValues();
        colour.put("category_color", 0xff00ff00);
        resolver.update(CategoriesContract.CONTENT_URI, colour, "category_name=?", new String[]{"Work"});
        // The rename, the colour change and the delete all happen before the sync, so one sync has
        // to push all three.
        AudioManagementService.deleteRecords(app, new long[]{Long.parseLong(meeting)});
        ServiceHost.runStartedServices();
        assertFalse(sync().hasError());
        // The sync empties the deleted-recordings queue, and Meeting's Drive file is labelled
        // trashed rather than removed.
        assertTrue(SyncSettings.getInstance(app).getDeletedRecordings().isEmpty());
        assertEquals(true, ((Map<?, ?>) driveFile("Meeting.aac").get("labels")).get("trashed"));

        // A third device pulls the state the second device left.
        newDevice();
        sync();
        assertEquals(Arrays.asList("Shopping list"), Arrays.asList(rows(Recordings.CONTENT_URI, new String[]{"recording_title"}, null).get(0)));
        assertEquals(1, rows(Recordings.CONTENT_URI, new String[]{"_id"}, null).size());
        // The colour is an int, so 0xff00ff00 is compared as its signed text, "-16711936".
        assertEquals(String.valueOf(0xff00ff00), rows(CategoriesContract.CONTENT_URI, new String[]{"category_color"}, null).get(0)[0]);
    }

    @Test
    public void aFailedSyncCountsTheErrorAndKeepsItsFlags() throws Exception {
        turnSyncOn();
        record("Memo", "memo audio", -1, false);
        // The flags left by record() are kept so that each failed sync can be checked for leaving
        // them unchanged.
        int flags = SyncSettings.getInstance(app).getSyncFlags();

        // With the server closed the sync cannot connect; this shows up as I/O exceptions in the
        // result, and the flags stay set for a later try.
        drive.close();
        SyncResult unreachable = sync();
        assertTrue(unreachable.stats.numIoExceptions > 0);
        assertEquals(flags, SyncSettings.getInstance(app).getSyncFlags());

        // A new server replaces the closed one, and the property and config are reloaded to point
        // at it.
        drive = DriveServer.start();
        System.setProperty("recorder.drive.rootUrl", drive.rootUrl());
        StartupConfig.load();
        // With the account removed, the sync fails with auth exceptions instead, and the flags
        // again stay unchanged.
        AccountManager.get(app).removeAccountExplicitly(account);
        SyncResult refused = sync();
        assertTrue(refused.stats.numAuthExceptions > 0);
        assertEquals(flags, SyncSettings.getInstance(app).getSyncFlags());
    }
}
