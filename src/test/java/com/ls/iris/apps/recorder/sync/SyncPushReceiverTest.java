/*
 * Robolectric tests check that push notices built by SyncNotifications, once delivered as app
 * broadcasts, delete rows, mark rows as needing update or set sync flag bits according to each
 * notice's kind. They also check that a notice that could not be sent is kept in shared
 * preferences and sent once a new process starts. Each test relies on setUp committing the sync
 * preferences before the NewProcess restart, and SyncSettings is fetched only after that restart.
 * Rows are seeded with insert, a notice is delivered with receive, and the outcome is read back
 * with column.
 */
package com.ls.iris.apps.recorder.sync;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncPushReceiverTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;
    private SyncSettings settings;

    @Before
    public void setUp() {
        resolver = app.getContentResolver();
        // commit writes synchronously, so the enabled flag and the account are stored before the
        // restart below reads them; the account must equal the one every notice in the tests
        // names.
        app.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("sync.enabled", true)
                .putString(app.getString(R.string.key_preference_sync_accounts), "user@example.com")
                .commit();
        newProcess.restart();
        settings = SyncSettings.getInstance(app);
    }

    /**
     * Takes alternating column/value pairs, so insert(uri, "a", "1", "b", "2") stores two values;
     * an odd count throws on the missing value. Every value is put as a string, sync statuses
     * included. The last path segment of the returned URI is kept so the row can be found again
     * through recordingUri, tagUri or categoryUri.
     */
    private String insert(android.net.Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // The row goes in through the sync-adapter form of the URI, not the plain one.
        return resolver.insert(SyncAdapterUris.asSyncAdapterUri(uri), values).getLastPathSegment();
    }

    /** Delivers the notice as Parse delivers a push: a broadcast with the notice's data. */
    private void receive(NotificationRequest notice) throws Exception {
        // The notice's id is a JSON string whose "data" object carries the broadcast action; the
        // whole object becomes the "com.parse.Data" extra the receiver reads.
        JSONObject data = new JSONObject(notice.getId()).getJSONObject("data");
        // setPackage keeps the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(data.getString("action")).setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        // Whatever the receiver started is run here, so its effects are in place before the caller
        // asserts.
        ServiceHost.runStartedServices();
    }

    /**
     * Returns the first row's value, or null when the query matches no row; a null "_id" is how
     * the tests tell that a row was deleted.
     */
    private String column(android.net.Uri uri, String column) {
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void eachNoticeDoesWhatItsStatusSays() throws Exception {
        // Three recordings, two tags and one category, each with its own cloud id (r1 to r3, t1,
        // t2, c1), so every notice below reaches exactly one row by cloud id.
        String kept = insert(Recordings.CONTENT_URI, "recording_title", "Kept", "recording_cloud_id", "r1", "recording_cloud_sync_status", "1");
        String gone = insert(Recordings.CONTENT_URI, "recording_title", "Gone", "recording_cloud_id", "r2", "recording_cloud_sync_status", "1");
        String tagged = insert(Recordings.CONTENT_URI, "recording_title", "Tagged", "recording_cloud_id", "r3", "recording_cloud_sync_status", "1");
        String tag = insert(Tags.CONTENT_URI, "tag_label", "Intro", "tag_cloud_id", "t1", "tag_cloud_sync_status", "1");
        String oldTag = insert(Tags.CONTENT_URI, "tag_label", "Old", "tag_cloud_id", "t2", "tag_cloud_sync_status", "1");
        String category = insert(CategoriesContract.CONTENT_URI, "category_name", "Work", "category_cloud_id", "c1");
        // Kept as a string because column reads every value back with getString.
        String needsUpdate = String.valueOf(SyncStatus.NEEDS_UPDATE.value);

        // A payload without sync_item is ignored
        app.sendBroadcast(new Intent("com.ls.iris.apps.recorder.ACTION_SYNC").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"action\":\"com.ls.iris.apps.recorder.ACTION_SYNC\"}"));
        // Idling the main looper delivers this broadcast before the first real notice is sent.
        ShadowLooper.idleMainLooper();

        receive(SyncNotifications.createRecordingsDeleteNotification("user@example.com", Collections.singleton("r2")));
        assertEquals(null, column(Recordings.recordingUri(gone), "_id"));

        receive(SyncNotifications.createRecordingsUpdateNotification("user@example.com", Collections.singleton("r1")));
        assertEquals(needsUpdate, column(Recordings.recordingUri(kept), "recording_cloud_sync_status"));
        // Masking tests one bit whatever else is set: with flags 10, 10 & 8 is 8 and the check
        // passes.
        assertEquals(8, settings.getSyncFlags() & 8);

        receive(SyncNotifications.createRecordingsFetchNotification("user@example.com"));
        assertEquals(2, settings.getSyncFlags() & 2);

        // The uploaded tag names r3, the cloud id of the Tagged recording, and that recording is
        // the one then checked for NEEDS_UPDATE.
        receive(SyncNotifications.createUploadedTagsNotification("user@example.com",
                Collections.singleton(new TagVO("5", "t5", "r3", "New", null, 1000, 0))));
        assertEquals(needsUpdate, column(Recordings.recordingUri(tagged), "recording_cloud_sync_status"));

        receive(SyncNotifications.createTagsUpdateNotification("user@example.com", Collections.singleton("t1")));
        assertEquals(needsUpdate, column(Tags.tagUri(tag), "tag_cloud_sync_status"));
        receive(SyncNotifications.createTagsDeleteNotification("user@example.com", Collections.singleton("t2")));
        assertEquals(null, column(Tags.tagUri(oldTag), "_id"));

        receive(SyncNotifications.createCategoriesFetchNotification("user@example.com"));
        assertEquals(1, settings.getSyncFlags() & 1);
        receive(SyncNotifications.createCategoriesDeleteNotification("user@example.com", Arrays.asList("c1")));
        assertEquals(null, column(CategoriesContract.categoryUri(category), "_id"));
    }

    @Test
    public void aNoticeThatCouldNotBeSentIsSentAfterARestart() throws Exception {
        // The notice is created before Parse is disabled, so only sending is meant to fail.
        NotificationRequest notice = SyncNotifications.createRecordingsFetchNotification("user@example.com");
        // Parse can't be reached
        java.lang.reflect.Field parse = com.parse.Parse.class.getDeclaredField("applicationContext");
        parse.setAccessible(true);
        parse.set(null, null);
        assertFalse(ParseNotificationManager.getInstance(app).sendNotification(notice));

        // Parse is set up again before the restart, so the new process can send the stored notice.
        com.parse.Parse.initialize(app, "app-id", "client-key");
        newProcess.restart();
        SharedPreferences stored = app.getSharedPreferences("ParseNotifications", Context.MODE_PRIVATE);
        // Exactly the failed notice's id is stored, in the "notifications" string set.
        assertEquals(Collections.singleton(notice.getId()), stored.getStringSet("notifications", null));
        // Getting the manager in the new process is what starts sending the stored notices; the
        // wait ends once the stored set is empty.
        ParseNotificationManager.getInstance(app);
        Views.await(() -> stored.getStringSet("notifications", null).isEmpty());
    }
}
