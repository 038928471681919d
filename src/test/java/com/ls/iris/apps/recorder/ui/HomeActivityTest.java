/*
 * Robolectric tests drive the home screen over real files in the recordings folders: listing them,
 * opening the player, renaming, deleting and moving recordings to the memory card, and leaving for
 * every other screen. Other tests cover app start with sync set up (upload and download services
 * started, a Parse installation row for the app's uuid and account), renaming and deleting tags,
 * and recording into the category chosen in the action bar. Helpers tie the steps together: open
 * builds the activity and runs started services, act checks recordings and runs an action from the
 * selection bar, and confirm presses a dialog button, runs the services it started, then idles.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ls.iris.apps.recorder.MemoryCard;
import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.RecorderApp;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.sync.RecordingsDownloadService;
import com.ls.iris.apps.recorder.sync.RecordingsUploadService;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.common.Environment;
import com.parse.ParseBackendReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    /**
     * Writes the file's own path as its content, so every dropped file is non-empty and differs
     * from the others; the folder is made first when missing.
     */
    private static File drop(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getPath().getBytes("UTF-8"));
        }
        return file;
    }

    @Before
    public void setUp() {
        // The lists load on the calling thread, so each change shows after one idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A fresh activity each call, so reopening shows files dropped since and choices kept from
     * before.
     */
    private void open() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Services the activity starts, such as the folder scan, run before the lists are read.
        ServiceHost.runStartedServices();
        idle();
    }

    /**
     * Both lists are laid out after the looper idles, since rows are read back through their child
     * views.
     */
    private void idle() {
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.activity_home_list_recordings, R.id.activity_home_list_tags}) {
            Views.layOut(home.findViewById(id));
        }
    }

    private ListView recordings() {
        return (ListView) home.findViewById(R.id.activity_home_list_recordings);
    }

    /**
     * Reads only the rows the list has laid out, in shown order; titles are file names without
     * their extension.
     */
    private List<String> shownTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recordings().getChildCount(); i++) {
            titles.add(((TextView) recordings().getChildAt(i).findViewById(R.id.list_item_recording_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns -1 for a title that is not shown.
     */
    private int position(String title) {
        return shownTitles().indexOf(title);
    }

    /** Selects the recordings and runs an action of the selection's bar. */
    private void act(int actionId, String... titles) throws Exception {
        for (String title : titles) {
            recordings().setItemChecked(position(title), true);
        }
        // The list keeps its selection-mode action mode in a private field, read through
        // reflection so an action can run from its menu.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(recordings())).getMenu().performIdentifierAction(actionId, 0);
        // Only the main looper is idled, because the action may open a dialog that confirm then
        // handles.
        ShadowLooper.idleMainLooper();
    }

    private void confirm(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ServiceHost.runStartedServices();
        idle();
    }

    @Test
    public void theAppStartsWithItsInstallationAndStartsSyncingWhenItMay() throws Exception {
        String account = "start@example.com";
        android.accounts.Account device = new android.accounts.Account(account, "com.google");
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(device);
        app.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("sync.enabled", true)
                .putBoolean(app.getString(R.string.key_preference_sync_on_wifi_only), false)
                .putString(app.getString(R.string.key_preference_sync_accounts), account).commit();
        // Services started so far are cleared, so the list read below holds only those started by
        // the new process.
        shadowOf(app).clearStartedServices();
        // The process starts again with these settings
        newProcess.restart();
        ((RecorderApp) app).onCreate();

        List<String> started = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(RecordingsUploadService.class.getName()));
        assertTrue(started.contains(RecordingsDownloadService.class.getName()));
        String uuid = AppSettings.getAppUuid(app);
        List<Map<String, Object>> installations = new ArrayList<Map<String, Object>>();
        // Polled until the backend holds an installation with this app's uuid and the sync
        // account; the list keeps every matching row found.
        Views.await(() -> {
            for (Map<String, Object> row : ParseBackendReader.installations()) {
                if (uuid.equals(row.get("app_uuid")) && account.equals(row.get("sync_account"))) {
                    installations.add(row);
                }
            }
            return !installations.isEmpty();
        });
        Map<String, Object> installation = installations.get(0);
        // The language is stored as the default locale's name, written in US English.
        assertEquals(java.util.Locale.getDefault().getDisplayLanguage(java.util.Locale.US), installation.get("language"));
        assertTrue(installation.containsKey("country"));
    }

    @Test
    public void listsTheRecordingFoldersAndLeadsToEveryScreen() throws Exception {
        open();
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_home_text_empty).getVisibility());

        // Files are dropped into the device's recordings folder, and the screen is reopened so
        // they are listed.
        File folder = Environment.getDeviceStorage().getRecordingsDir();
        drop(folder, "Interview.wav");
        drop(folder, "Lecture.aac");
        open();
        assertEquals(2, shownTitles().size());
        assertTrue(shownTitles().contains("Interview"));

        // Clicking Lecture's row starts the player with it.
        recordings().performItemClick(recordings().getChildAt(position("Lecture")), position("Lecture"), recordings().getItemIdAtPosition(position("Lecture")));
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

        act(R.id.action_rename, "Interview");
        AlertDialog rename = Views.dialogFragment(home);
        Views.editTextIn(rename.getWindow().getDecorView()).setText("Job interview");
        confirm(rename, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shownTitles().contains("Job interview"));
        // The rename reaches the file on disk and keeps its extension.
        assertTrue(new File(folder, "Job interview.wav").exists());

        act(R.id.action_delete, "Lecture");
        confirm(Views.dialogFragment(home), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shownTitles().size());

        // Each menu item is paired by index with the screen it must start.
        int[] items = {R.id.action_record, R.id.action_categories, R.id.action_settings, R.id.action_about};
        Class<?>[] screens = {RecordActivity.class, CategoriesActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Up from each screen comes back here
        for (Class<?> screen : new Class<?>[]{AboutActivity.class, CategoriesActivity.class, SettingsActivity.class,
                SyncPreferencesActivity.class, PlayerActivity.class}) {
            assertEquals(HomeActivity.class.getName(), android.support.v4.app.NavUtils.getParentActivityName(app,
                    new android.content.ComponentName(app, screen.getName())));
        }
    }

    @Test
    public void tagsAreRenamedAndDeletedFromTheirList() throws Exception {
        File take = drop(Environment.getDeviceStorage().getRecordingsDir(), "Memo.wav");
        open();
        // Tags are added to the first listed recording by its row id.
        String id = String.valueOf(recordings().getItemIdAtPosition(0));
        for (String label : new String[]{"Start", "End"}) {
            // Each tag's time is its label's length times 1000: Start gets 5000, End gets 3000.
            com.ls.iris.apps.recorder.audio.AudioManagementService.addTag(app, id, label, label.length() * 1000);
        }
        ServiceHost.runStartedServices();
        idle();
        ListView tags = (ListView) home.findViewById(R.id.activity_home_list_tags);
        assertEquals(2, tags.getCount());

        // A long click on a tag opens a menu; its first item leads to a rename dialog, its second
        // to a delete confirmation.
        tags.getOnItemLongClickListener().onItemLongClick(tags, tags.getChildAt(0), 0, tags.getItemIdAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = Views.dialogFragment(home);
        Views.editTextIn(rename.getWindow().getDecorView()).setText("Opening");
        confirm(rename, AlertDialog.BUTTON_POSITIVE);
        tags.getOnItemLongClickListener().onItemLongClick(tags, tags.getChildAt(1), 1, tags.getItemIdAtPosition(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm(Views.dialogFragment(home), AlertDialog.BUTTON_POSITIVE);

        Cursor left = app.getContentResolver().query(Recordings.buildTagsUri(id), new String[]{"tag_label"}, null, null, null);
        // Of the two tags one was renamed and the other deleted, so one remains, labelled Opening.
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("Opening", left.getString(0));
        left.close();
    }

    @Test
    @Config(shadows = MemoryCard.class)
    public void movingToTheCardAsksAboutNamesTakenThere() throws Exception {
        File device = Environment.getDeviceStorage().getRecordingsDir();
        File card = Environment.getMemoryCardStorage().getRecordingsDir();
        drop(device, "Call.wav");
        File notes = drop(device, "Notes.wav");
        // Notes.wav exists on both device and card, so moving the device file meets a name already
        // taken there.
        drop(card, "Notes.wav");
        // The scan brings the card's recordings into the library too
        open();
        assertEquals(3, shownTitles().size());

        // Skip moves the rest and leaves the recording whose name is taken
        recordings().setItemChecked(positionOf(notes), true);
        act(R.id.action_move, "Call");
        // The neutral button skips the taken name: Call moves and the device's Notes stays.
        confirm(Views.dialogFragment(home), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(new File(card, "Call.wav").exists());
        assertTrue(notes.exists());

        // Replace moves it over the card's file, whose recording it replaces
        recordings().setItemChecked(positionOf(notes), true);
        // No titles are given; Notes, checked just above, is the whole selection.
        act(R.id.action_move);
        confirm(Views.dialogFragment(home), AlertDialog.BUTTON_POSITIVE);
        assertTrue(!notes.exists() && new File(card, "Notes.wav").exists());
        // Replacing leaves two recordings, Call and Notes, both now on the card.
        assertEquals(2, shownTitles().size());
    }

    /**
     * Inserts a category and returns its id, parsed from the returned URI.
     */
    private long category(String name) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("category_name", name);
        return Long.parseLong(CategoriesContract.getCategoryId(app.getContentResolver().insert(CategoriesContract.CONTENT_URI, values)));
    }

    /**
     * The first spinner in the window, which is the category list in the action bar.
     */
    private Spinner categories() {
        return Views.viewIn(home.getWindow().getDecorView(), Spinner.class);
    }

    /** Chooses an entry of the action bar's category list. */
    private void choose(String entry) {
        for (int i = 0; i < categories().getCount(); i++) {
            if (entry.equals(categories().getItemAtPosition(i))) {
                categories().setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    private Object chosen() {
        return categories().getSelectedItem();
    }

    @Test
    public void recordsIntoTheChosenCategoryAndListsOnlyItsRecordings() throws Exception {
        long work = category("Work");
        category("Home");
        drop(Environment.getDeviceStorage().getRecordingsDir(), "Memo.wav");
        open();
        choose("Work");
        // Work has no recordings yet, so the empty text shows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_home_text_empty).getVisibility());

        // A take recorded from home goes into the chosen category
        shadowOf(home).clickMenuItem(R.id.action_record);
        // The host delivers services to the recorder and runs it for 1000 before stop, then waits
        // until recording is idle again.
        ServiceHost host = new ServiceHost();
        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        host.deliver();
        host.tap(recorder, R.id.activity_record_mediabutton);
        host.run(1000);
        host.tap(recorder, R.id.activity_record_button_stop);
        host.awaitMode(com.ls.iris.engines.soundprocessing.RecordingMode.IDLE);
        idle();
        assertEquals(java.util.Arrays.asList("Recording 1"), shownTitles());
        Cursor row = app.getContentResolver().query(Recordings.CONTENT_URI, new String[]{"recording_category_id"},
                "recording_title=?", new String[]{"Recording 1"}, null);
        row.moveToFirst();
        // The new take is stored in the category chosen on home.
        assertEquals(work, row.getLong(0));

        // The choice is kept for the next time home opens
        open();
        assertEquals("Work", chosen());
        choose("Home");
        assertEquals(0, shownTitles().size());
        choose("All recordings");
        // All recordings lists the dropped Memo and the new take.
        assertEquals(2, shownTitles().size());

        // New category opens the categories screen ready to type, and the choice stays
        choose("New category");
        Intent insert = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CategoriesActivity.class.getName(), insert.getComponent().getClassName());
        // Choosing New category starts the categories screen with an insert intent, and the list
        // goes back to All recordings.
        assertEquals("All recordings", chosen());

        // Deleting the chosen category shows every recording again
        choose("Work");
        // The delete dialog is shown directly for Work, the category chosen just before.
        com.ls.iris.apps.recorder.ui.dialog.DeleteCategoryDialog.newInstance(work, "Work").show(home.getFragmentManager(), "dialog");
        confirm(Views.dialogFragment(home), AlertDialog.BUTTON_POSITIVE);
        assertEquals("All recordings", chosen());
        assertEquals(2, shownTitles().size());
    }

    /**
     * Walks every row of the adapter, not only those laid out, and compares column 5 of the row's
     * cursor with the file's URI string; throws when the file is not listed.
     */
    private int positionOf(File file) {
        for (int i = 0; i < recordings().getCount(); i++) {
            if (file.toURI().toString().equals(((Cursor) recordings().getItemAtPosition(i)).getString(5))) {
                return i;
            }
        }
        throw new AssertionError("Not listed: " + file);
    }
}
