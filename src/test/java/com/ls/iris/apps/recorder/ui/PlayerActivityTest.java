/*
 * Robolectric tests that drive PlayerActivity and its PlayerFragment against the app's content
 * provider and MediaPlaybackService, using WAV files written to device storage or files on a local
 * Drive server. Each test inserts recordings, categories and tags through the ContentResolver,
 * opens the screen with open(), and then repeats deliver() inside Views.await until the fragment
 * reaches the playback state it expects. deliver() plays the system's part: it hands started
 * intents to one lazily built service instance, rebuilds that instance after it stops itself, and
 * re-sends the change notification for the shown recording. wav() and driveRecording() register
 * shadow media info for each source they create, so the shadow player can prepare it.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.audio.MediaPlaybackService;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.apps.recorder.sync.DriveAuthenticator;
import com.ls.iris.apps.recorder.ui.view.MediaState;
import com.ls.iris.apps.recorder.utils.StartupConfig;
import com.ls.iris.common.Environment;
import com.ls.iris.common.audio.PlaybackState;
import com.ls.iris.standins.drive.DriveServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Null until the first command or bind needs the service, and set back to null once the
     * service stops itself, so the next playbackService() call builds a fresh one.
     */
    private ServiceController<MediaPlaybackService> playback;
    /**
     * Set by open(). deliver() notifies on this URI after each round, so the screen's cursor sees
     * provider changes.
     */
    private Uri shownRecording;
    /**
     * Only set by driveRecording(), which is why tearDown closes the server only when this field
     * is not null.
     */
    private DriveServer drive;

    @After
    public void tearDown() {
        if (drive != null) {
            drive.close();
        }
    }

    /** The system's part: the playback service gets its commands and binds to the screen. */
    private void deliver() {
        // Only intents with an action reach onStartCommand, so a started intent without an action
        // is passed over here.
        ServiceHost.runStartedServices(intent -> {
            if (intent.getAction() != null) {
                playbackService().onStartCommand(intent, 0, 1);
                // When the service has stopped itself it is destroyed and forgotten, which matches
                // a real service whose process no longer holds it.
                if (shadowOf(playback.get()).isStoppedBySelf()) {
                    playback.destroy();
                    playback = null;
                }
            }
        });
        if (shownRecording != null) {
            // Android passes a change of recordings/<id> on to its with_categories view; Robolectric does not
            resolver.notifyChange(shownRecording, null);
            ShadowLooper.idleMainLooper();
        }
    }

    private MediaPlaybackService playbackService() {
        if (playback == null) {
            // The service is created and its binder is registered for the component at once, so a
            // later bindService from the fragment connects to this same instance and not to a
            // separate one.
            playback = Robolectric.buildService(MediaPlaybackService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), playback.get().onBind(null));
        }
        return playback.get();
    }

    /** A mono 16-bit WAV at 8 kHz, louder in its second half, that the device's player knows. */
    private String wav(String name, int seconds) throws IOException {
        // The file goes into the recordings directory of device storage, and its parent
        // directories are made first because that directory may not exist yet in a new test
        // process.
        File file = new File(Environment.getDeviceStorage().getRecordingsDir(), name);
        file.getParentFile().mkdirs();
        // For example, 12 seconds gives 96000 samples, which is 192000 data bytes plus the 44-byte
        // header, so 192044 bytes in all.
        int samples = 8000 * seconds;
        byte[] wav = new byte[44 + samples * 2];
        // Each entry is {offset, value, byte count}, and the loop below writes the value
        // little-endian at that offset, lowest byte first.
        int[][] header = {{4, 36 + samples * 2, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 16000, 4}, {32, 2, 2}, {34, 16, 2}, {40, samples * 2, 4}};
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        for (int[] field : header) {
            for (int i = 0; i < field[2]; i++) {
                wav[field[0] + i] = (byte) (field[1] >> (8 * i));
            }
        }
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine wave with amplitude 4000 in the first half and 16000 in the second.
            // Each short is then stored low byte first.
            short sample = (short) ((i < samples / 2 ? 4000 : 16000) * Math.sin(2 * Math.PI * 440 * i / 8000));
            wav[44 + 2 * i] = (byte) sample;
            wav[45 + 2 * i] = (byte) (sample >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        String data = file.toURI().toString();
        // The shadow player gets the length in milliseconds for this file URI; 12 seconds are
        // reported as 12000 ms, with no delay before preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return data;
    }

    /**
     * categoryId may be null, which leaves the recording without a category. A sync-adapter insert
     * also marks the row with cloud sync status 1. The id is parsed from the URI that the insert
     * returns.
     */
    private long recording(String title, String data, int durationMs, Long categoryId, boolean viaSyncAdapter) {
        ContentValues values = new ContentValues();
        values.put("_data", data);
        values.put("recording_title", title);
        values.put("recording_duration", durationMs);
        values.put("mime_type", "audio/x-wav");
        values.put("recording_category_id", categoryId);
        if (viaSyncAdapter) {
            values.put("recording_cloud_sync_status", 1);
        }
        Uri uri = viaSyncAdapter ? SyncAdapterUris.asSyncAdapterUri(Recordings.CONTENT_URI) : Recordings.CONTENT_URI;
        return Long.parseLong(Recordings.getRecordingId(resolver.insert(uri, values)));
    }

    /**
     * A tag is a row of its own and is joined to the recording by a second insert under the
     * recording's tags URI, which takes the new tag's id.
     */
    private void tag(long recordingId, long position) {
        ContentValues tag = new ContentValues();
        tag.put("tag_label", "Tag at " + position);
        tag.put("tag_position", position);
        ContentValues link = new ContentValues();
        link.put("recording_id", recordingId);
        link.put("tag_id", Tags.getTagId(resolver.insert(Tags.CONTENT_URI, tag)));
        resolver.insert(Recordings.buildTagsUri(String.valueOf(recordingId)), link);
    }

    /**
     * Returns the column as a string, or null when no row matches. The tests use this null to
     * check that a delete removed the row.
     */
    private String column(long id, String column) {
        Cursor cursor = resolver.query(Recordings.recordingUri(String.valueOf(id)), new String[]{column}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private ActivityController<PlayerActivity> open(long id, String categoryName, int categoryColor) {
        // The notify URI is built with buildRecordingUri, while the intent carries recordingUri.
        shownRecording = Recordings.buildRecordingUri(String.valueOf(id));
        Intent intent = new Intent(app, PlayerActivity.class).setData(Recordings.recordingUri(String.valueOf(id)))
                .putExtra(PlayerActivity.EXTRA_CATEGORY_NAME, categoryName)
                .putExtra(PlayerActivity.EXTRA_CATEGORY_COLOR, categoryColor);
        // setup() takes the activity through create, start and resume, so the fragment exists and
        // has begun loading when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static PlayerFragment fragment(PlayerActivity activity) {
        // The player fragment sits in the content frame, so it is found by android.R.id.content
        // and not by a layout id.
        return (PlayerFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void playsARecordingWithItsTagsAndEditsIt() throws Exception {
        ContentValues work = new ContentValues();
        work.put("category_name", "Work");
        work.put("category_color", 0xffff0000);
        long workId = Long.parseLong(CategoriesContract.getCategoryId(resolver.insert(CategoriesContract.CONTENT_URI, work)));
        long id = recording("Meeting", wav("Meeting.wav", 12), 12000, workId, false);
        tag(id, 3000);
        tag(id, 6000);

        PlayerActivity activity = open(id, "Work", 0xffff0000).get();
        PlayerFragment player = fragment(activity);
        Views.await(() -> player.playState == PlaybackState.STARTED, this::deliver);
        assertEquals("Meeting", activity.getTitle().toString());
        assertEquals("Work", ((TextView) activity.findViewById(R.id.fragment_player_textview_category_name)).getText().toString());
        assertEquals(MediaState.RUNNING, player.playButton.getState());

        // Six seconds of main looper time advance the shadow player, so the waveform position
        // should have passed 5000 ms.
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        deliver();
        assertTrue(player.waveformView.getValue() >= 5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_player_imagebutton_forward).getVisibility());
        player.playButton.getChildAt(0).performClick();
        Views.await(() -> player.playState == PlaybackState.PAUSED, this::deliver);
        player.playButton.getChildAt(0).performClick();
        Views.await(() -> player.playState == PlaybackState.STARTED, this::deliver);
        // The forward button is expected to be invisible 300 ms after the tap.
        activity.findViewById(R.id.fragment_player_imagebutton_forward).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_player_imagebutton_forward).getVisibility());

        // A tap a quarter into the waveform seeks there
        int width = player.waveformView.getWidth();
        long now = SystemClock.uptimeMillis();
        player.waveformView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 4f, 10, 0));
        player.waveformView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, width / 4f, 10, 0));
        // With a 12000 ms recording, a tap at a quarter of the width maps to about 3000 ms. The
        // wait accepts any position within 1000 ms of that once playback has started again.
        Views.await(() -> player.playState == PlaybackState.STARTED && Math.abs(player.audioPlayer.getPosition() - 3000) < 1000, this::deliver);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_player_imagebutton_rewind).getVisibility());

        player.tagAddButton.performClick();
        deliver();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        Views.editTextIn(name.getWindow().getDecorView()).setText("Decision");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        deliver();
        // The dialog's label must reach the provider as a linked tag row. With the two tags made
        // earlier, the recording now has three.
        Cursor tags = resolver.query(Recordings.buildTagsUri(String.valueOf(id)), new String[]{"tag_label"}, "tag_label=?", new String[]{"Decision"}, null);
        assertEquals(1, tags.getCount());
        tags.close();
        // The fourth tag asks for the full version
        player.resume();
        Views.await(() -> player.playState == PlaybackState.STARTED, this::deliver);
        player.tagAddButton.performClick();
        deliver();
        assertEquals(activity.getText(R.string.full_version_allows_you_to_set_more_than_3_labels_Would_you_like_to_buy).toString(),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.action_star);
        deliver();
        assertEquals("1", column(id, "recording_starred"));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/x-wav", send.getType());
        // Opening the shared stream for reading shows that the URI resolves to a readable file. If
        // it cannot be opened, the call throws and the test fails.
        resolver.openFileDescriptor((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), "r").close();

        shadowOf(activity).clickMenuItem(R.id.action_rename);
        AlertDialog rename = Views.dialogFragment(activity);
        Views.editTextIn(rename.getWindow().getDecorView()).setText("Board meeting");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Views.await(() -> "Board meeting".contentEquals(activity.getTitle()), this::deliver);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Views.dialogFragment(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete must finish the activity, and afterwards no row is left for the
        // id.
        Views.await(activity::isFinishing, this::deliver);
        assertNull(column(id, "_id"));
    }

    @Test
    public void aSyncedRecordingOffersToBeKeptOnlyOnDrive() throws Exception {
        // Sync is switched on with an account before the restart, so the new process starts with
        // these settings.
        app.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit().putBoolean("sync.enabled", true)
                .putString(app.getString(R.string.key_preference_sync_accounts), "sync@example.com").commit();
        newProcess.restart();
        // The row is inserted through the sync-adapter URI with a cloud sync status, so it counts
        // as synced.
        long id = recording("Kept", wav("Kept.wav", 8), 8000, null, true);
        PlayerActivity activity = open(id, null, 0).get();
        Views.await(() -> fragment(activity).playState == PlaybackState.STARTED, this::deliver);
        // The menu is rebuilt and the looper drained so that item visibility reflects the loaded
        // recording.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_do_not_keep_on_device).isVisible());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_keep_on_device).isVisible());

        // Choosing the item writes "3" into the save-locally column and swaps which of the two
        // keep items is visible.
        shadowOf(activity).clickMenuItem(R.id.action_do_not_keep_on_device);
        deliver();
        assertEquals("3", column(id, "recording_save_locally_state"));
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_keep_on_device).isVisible());
    }

    @Test
    public void aRecordingThatFailedToOpenPlaysOnRetry() throws Exception {
        // As on a device, the player refuses each call that its state does not allow
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        String data = wav("Busy.wav", 5);
        // The first attempt to open this source throws, which should bring up the retry button.
        ShadowMediaPlayer.addException(DataSource.toDataSource(data), new IOException("busy"));
        PlayerActivity activity = open(recording("Busy", data, 5000, null, false), null, 0).get();
        View retry = activity.findViewById(R.id.fragment_player_button_retry);
        Views.await(retry::isShown, this::deliver);

        // The file can be read again
        ShadowMediaPlayer.addException(DataSource.toDataSource(data), (IOException) null);
        retry.performClick();
        Views.await(() -> fragment(activity).playState == PlaybackState.STARTED, this::deliver);
        assertTrue(fragment(activity).audioPlayer.isPlaying());
    }

    /**
     * Returns the new recording's id and the file's download URL, both as strings.
     */
    private String[] driveRecording(String title, boolean deleted) throws Exception {
        drive = DriveServer.start();
        // The root URL property is set before StartupConfig.load() and before the process
        // restarts, so the restarted process starts after both.
        System.setProperty("recorder.drive.rootUrl", drive.rootUrl());
        StartupConfig.load();
        Account account = new Account("sync@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        app.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_preference_sync_accounts), account.name).commit();
        newProcess.restart();
        Drive client = DriveAuthenticator.createDriveService(app, DriveAuthenticator.createDriveCredential(app, account));
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setTitle(title + ".aac");
        file.setMimeType("audio/aac");
        // The file is uploaded with three bytes of content. When deleted is true it is removed
        // again, so the row points at a file the server no longer has.
        file = client.files().insert(file, new ByteArrayContent("audio/aac", new byte[]{1, 2, 3})).execute();
        if (deleted) {
            client.files().delete(file.getId()).execute();
        }
        // Media info is registered for the download URL, which is the data source the player is
        // given for Drive recordings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getDownloadUrl()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ContentValues cloud = new ContentValues();
        cloud.put("recording_cloud_id", file.getId());
        long id = recording(title, file.getDownloadUrl(), 5000, null, true);
        // The cloud id is written in a second update through the sync-adapter URI, after the
        // insert has returned the row id.
        resolver.update(SyncAdapterUris.asSyncAdapterUri(Recordings.recordingUri(String.valueOf(id))), cloud, null, null);
        return new String[]{String.valueOf(id), file.getDownloadUrl()};
    }

    @Test
    public void sourceErrorsAreToldApartByKind() throws Exception {
        // The file at this path is never written, so opening the recording should fail and show
        // the missing-file toast.
        long missing = recording("Lost", new File(Environment.getDeviceStorage().getRecordingsDir(), "Lost.wav").toURI().toString(), 5000, null, false);
        PlayerActivity lost = open(missing, null, 0).get();
        Views.await(lost::isFinishing, this::deliver);
        assertEquals(app.getString(R.string.file_is_corrupted_or_missing), ShadowToast.getTextOfLatestToast());

        long gone = Long.parseLong(driveRecording("Gone", true)[0]);
        PlayerActivity deleted = open(gone, null, 0).get();
        Views.await(deleted::isFinishing, this::deliver);
        // One more delivery after the activity finishes, before the toast and the removal of the
        // row are checked.
        deliver();
        assertEquals("Gone was deleted from the server", ShadowToast.getTextOfLatestToast());
        assertNull(column(gone, "_id"));
    }

    @Test
    public void aDriveRecordingWaitsForTheNetworkAndPlaysOnRetry() throws Exception {
        long id = Long.parseLong(driveRecording("Later", false)[0]);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The original network info is kept so that it can be restored before the retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PlayerActivity activity = open(id, null, 0).get();
        PlayerFragment player = fragment(activity);
        Views.await(() -> activity.findViewById(R.id.fragment_player_viewgroup_no_connection).getVisibility() == View.VISIBLE, this::deliver);
        assertEquals(app.getString(R.string.Internet_connection_is_required),
                ((TextView) activity.findViewById(R.id.fragment_player_textview_no_connection_message)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.fragment_player_button_retry).performClick();
        Views.await(() -> player.playState == PlaybackState.STARTED, this::deliver);
        assertTrue(player.headers.get("Authorization").startsWith("Bearer stand-in."));
        // The share item is hidden for this Drive recording.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_share).isVisible());
    }
}
