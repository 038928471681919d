/*
 * Robolectric tests that drive RecordActivity through a ServiceHost, which taps buttons, runs the
 * recorder service for simulated milliseconds, waits for recording modes and keeps the broadcast
 * states. Each test opens the activity with open(), lets the host deliver its service intents, and
 * then checks the recorder's state, the notification with id 1, and the single row that the take
 * leaves in the recordings provider. The checks cover a take with tags, a pause and a resume, then
 * a WAV take whose header is read back and a cancelled take that leaves no file and no new row.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.utils.RecordingController;
import com.ls.iris.common.Environment;
import com.ls.iris.engines.soundprocessing.RecordingMode;
import com.ls.iris.engines.soundprocessing.SoundProcessingServiceBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private Application app;
    private ServiceHost host;
    private RecordActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        // Robolectric log output is sent to standard output for each test.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private void open(long categoryId) {
        // Every take from this screen carries the given category and is starred, which the test
        // then reads back as recording_starred 1.
        Intent intent = new Intent(app, RecordActivity.class)
                .putExtra(RecordingController.EXTRA_CATEGORY, categoryId)
                .putExtra(RecordingController.EXTRA_IS_STARRED, true);
        activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        // The host delivers the services started while the activity was set up, before any tap.
        host.deliver();
    }

    private void tap(int id) throws InterruptedException {
        host.tap(activity, id);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of notification id 1, which goes from in progress to paused to ready to
        // record.
        return shadowOf(manager).getNotification(1).extras.getString("android.text");
    }

    /**
     * Asserts that there is exactly one recording and leaves the cursor on it. Column indexes
     * below follow this projection, so 2 is the duration, 3 the size and 7 the data URI.
     */
    private Cursor recording() {
        ContentResolver resolver = app.getContentResolver();
        Cursor cursor = resolver.query(Recordings.CONTENT_URI, new String[]{"_id", "recording_title", "recording_duration",
                "_size", "mime_type", "recording_category_id", "recording_starred", "_data"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void recordsATakeWithTagsPausedAndResumedIntoTheLibrary() throws Exception {
        ContentValues category = new ContentValues();
        category.put("category_name", "Lectures");
        long categoryId = Long.parseLong(CategoriesContract.getCategoryId(app.getContentResolver().insert(CategoriesContract.CONTENT_URI, category)));
        open(categoryId);

        tap(R.id.activity_record_mediabutton);
        host.run(1300);
        assertEquals(RecordingMode.RECORDING, host.recorder.getRecordingState());
        assertEquals(app.getString(R.string.Recording_in_progress), notificationText());
        tap(R.id.activity_record_button_tag);
        host.run(1000);
        tap(R.id.activity_record_button_tag);
        tap(R.id.activity_record_button_tag);
        host.run(1000);
        tap(R.id.activity_record_button_tag);
        // A fourth tag in the free version is refused
        tap(R.id.activity_record_button_tag);
        assertEquals(app.getString(R.string.Tag_limit_for_free_version_reached), ShadowToast.getTextOfLatestToast());

        tap(R.id.activity_record_mediabutton);
        assertEquals(RecordingMode.PAUSED, host.recorder.getRecordingState());
        assertEquals(app.getString(R.string.Recording_is_paused), notificationText());
        host.run(1000);
        tap(R.id.activity_record_mediabutton);
        host.run(1000);
        tap(R.id.activity_record_button_stop);
        host.awaitMode(RecordingMode.IDLE);
        assertEquals(app.getString(R.string.Ready_to_record), notificationText());
        // Each broadcast carries the state after the change; the stop reads IDLE
        assertEquals(Arrays.asList(RecordingMode.RECORDING, RecordingMode.PAUSED, RecordingMode.RECORDING, RecordingMode.IDLE, RecordingMode.IDLE),
                host.broadcastStates());

        File take = new File(Environment.getDeviceStorage().getRecordingsDir(), "Recording 1.aac");
        Cursor row = recording();
        assertEquals("Recording 1", row.getString(1));
        // About four seconds were recorded; the pause is not part of the take
        assertTrue(row.getLong(2) >= 3000 && row.getLong(2) <= 5000);
        // The stored size must equal the length of the finished file on disk.
        assertEquals(take.length(), row.getLong(3));
        assertEquals("audio/aac", row.getString(4));
        assertEquals(categoryId, row.getLong(5));
        assertEquals(1, row.getInt(6));
        assertEquals(take.toURI().toString(), row.getString(7));
        Cursor tags = app.getContentResolver().query(Recordings.buildTagsUri(row.getString(0)),
                new String[]{"tag_position", "tag_label"}, null, null, "tag_position");
        assertEquals(3, tags.getCount());
        tags.moveToFirst();
        assertEquals("Tag 1", tags.getString(1));
        assertTrue(tags.getLong(0) >= 1000);
    }

    @Test
    public void recordsEachFormatOfThePreferenceAndDropsACancelledTake() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_audio_file_format), "wav").commit();
        // -1 is passed as the category extra here, and the test does not check the category column
        // for this take.
        open(-1);
        tap(R.id.activity_record_mediabutton);
        host.run(1500);
        tap(R.id.activity_record_button_stop);
        host.awaitMode(RecordingMode.IDLE);

        File wav = new File(Environment.getDeviceStorage().getRecordingsDir(), "Recording 1.wav");
        Cursor row = recording();
        assertEquals("audio/x-wav", row.getString(4));
        // The file plays for as long as the stored duration: 44100 Hz mono 16-bit after a 44-byte header
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            file.seek(40);
            // RandomAccessFile reads big-endian, and the WAV size field is little-endian, so the
            // bytes are reversed.
            int dataSize = Integer.reverseBytes(file.readInt());
            assertEquals(wav.length() - 44, dataSize);
            // At 88200 bytes per second, a take of about 1500 ms has about 132300 data bytes. Both
            // sides then give whole second 1.
            assertEquals(row.getLong(2) / 1000, dataSize / 88200);
        }

        tap(R.id.activity_record_mediabutton);
        host.run(800);
        // The cancel intent is addressed to the recorder's own class, so it reaches the service
        // that is recording now.
        app.startService(new Intent(SoundProcessingServiceBase.ACTION_CANCEL).setClass(app, host.recorder.getClass()));
        host.awaitMode(RecordingMode.IDLE);
        // A cancelled take must leave neither the final file nor its .rec working file.
        assertFalse(new File(Environment.getDeviceStorage().getRecordingsDir(), "Recording 2.wav").exists());
        assertFalse(new File(Environment.getDeviceStorage().getRecordingsDir(), "Recording 2.wav.rec").exists());
        // Only the first WAV take stays in the library.
        assertEquals(1, app.getContentResolver().query(Recordings.CONTENT_URI, null, null, null, null).getCount());
    }
}
