/*
 * Robolectric tests drive the categories screen by its views: adding, renaming, recolouring and
 * deleting categories, with each change checked in the content provider. Deleting a category
 * clears it from its recordings and resets the selected category, and two back presses first leave
 * edit mode, then finish the screen. A second test checks that an insert intent opens the new-item
 * field ready to type and that renaming to the same name notifies no URI. Every helper that
 * changes the screen ends with idle, which runs the main looper and lays out the list so rows can
 * be found by their shown name.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.utils.PrefUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    private CategoriesActivity activity;

    @Before
    public void setUp() {
        // The lists load on the calling thread, so each change shows after one idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Opens the activity with the given intent, then idles so the list is loaded and laid out
     * before any row is looked up.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
        // Without laying out, the list would have no child views and row would find nothing.
        Views.layOut(activity.findViewById(R.id.fragment_categories_list));
    }

    private CategoriesFragment fragment() {
        return (CategoriesFragment) activity.getFragmentManager().findFragmentById(R.id.activity_categories_fragment_categories);
    }

    /**
     * Opens the new-item field, types the name and confirms it with the keyboard's done action, as
     * a user would.
     */
    private void add(String name) {
        View newItem = activity.findViewById(R.id.fragment_categories_new_item);
        newItem.performClick();
        EditText text = (EditText) newItem.findViewById(R.id.view_new_item_text_edit);
        text.setText(name);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The row of the category, found by its shown name. */
    private View row(String name) {
        ListView list = (ListView) activity.findViewById(R.id.fragment_categories_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.list_item_category_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the id and colour of the first category with that exact name, or null when none
     * exists.
     */
    private String[] stored(String name) {
        Cursor cursor = app.getContentResolver().query(CategoriesContract.CONTENT_URI,
                new String[]{"_id", "category_color"}, "category_name=?", new String[]{name}, null);
        try {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            cursor.close();
        }
    }

    private void tapPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addsRenamesRecoloursAndDeletesCategories() {
        open(new Intent(app, CategoriesActivity.class));
        add("Work");
        // A name of only spaces is not stored: three adds leave two categories.
        add("   ");
        add("Home");
        assertEquals(2, app.getContentResolver().query(CategoriesContract.CONTENT_URI, null, null, null, null).getCount());

        String homeId = stored("Home")[0];
        ContentValues recording = new ContentValues();
        recording.put("recording_title", "Call");
        recording.put("recording_category_id", homeId);
        // A recording in Home lets the test check both the row's count text and what deleting Home
        // does to the recording.
        String callId = app.getContentResolver().insert(Recordings.CONTENT_URI, recording).getLastPathSegment();
        idle();
        assertEquals("1 recording", ((TextView) row("Home").findViewById(R.id.list_item_category_count)).getText().toString());
        // Home is made the selected category so its deletion has a selection to reset.
        PrefUtils.setSelectedCategoryId(app, Long.parseLong(homeId));

        // A long click puts the list in edit mode, which shows the rename, colour and delete
        // buttons used below.
        row("Work").performLongClick();
        idle();
        assertTrue(fragment().isEditMode());
        row("Work").findViewById(R.id.list_item_category_button_rename).performClick();
        idle();
        Views.editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Office");
        tapPositive();
        // After the rename no category is called Work any more.
        assertNull(stored("Work"));

        String before = stored("Office")[1];
        row("Office").findViewById(R.id.list_item_category_button_color).performClick();
        idle();
        GridView colours = Views.viewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // Picks a cell other than the checked one, so the click always changes the colour: if cell
        // 4 is checked cell 3 is picked, otherwise cell 4 is.
        int other = colours.getCheckedItemPosition() == 4 ? 3 : 4;
        colours.performItemClick(null, other, other);
        idle();
        assertFalse(before.equals(stored("Office")[1]));

        row("Home").findViewById(R.id.list_item_category_button_delete).performClick();
        idle();
        tapPositive();
        assertNull(stored("Home"));
        Cursor call = app.getContentResolver().query(Recordings.recordingUri(callId), new String[]{"recording_category_id"}, null, null, null);
        call.moveToFirst();
        // The recording outlives its category; its category id is cleared to null.
        assertTrue(call.isNull(0));
        call.close();
        // The selected category falls back to -100 once the category it pointed to is deleted.
        assertEquals(-100L, PrefUtils.getSelectedCategoryId(app));

        // The first back press only leaves edit mode; the second finishes the activity.
        activity.onBackPressed();
        assertFalse(fragment().isEditMode());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRenameToTheSameNameWritesNothingAndInsertOpensReadyToType() {
        ContentValues work = new ContentValues();
        work.put("category_name", "Work");
        app.getContentResolver().insert(CategoriesContract.CONTENT_URI, work);
        // An insert intent opens the new-item field already visible, ready to type.
        open(new Intent(Intent.ACTION_INSERT).setClass(app, CategoriesActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_new_item_text_edit).getVisibility());

        fragment().setEditMode(true);
        idle();
        // Earlier notifications are cleared so that only what the rename writes is counted.
        shadowOf(app.getContentResolver()).getNotifiedUris().clear();
        row("Work").findViewById(R.id.list_item_category_button_rename).performClick();
        idle();
        tapPositive();
        // Confirming the rename with the name unchanged notified no URI, so nothing was written.
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().isEmpty());
    }
}
