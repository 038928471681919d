/*
 * Three loaders feed this screen: recordings of the selected category joined with category name
 * and colour, newest first; tags joined with their recordings' titles; and the categories that
 * fill the action bar's drop-down. The selected category id is kept in PrefUtils; choosing another
 * in the drop-down stores it and restarts the recordings loader, and the Record action passes that
 * category and its colour on. One observer on the recordings, tags and categories uris restarts
 * the recordings and tags loaders. Checked recordings can be renamed, deleted or moved to another
 * volume, and a long-pressed tag can be renamed or deleted.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.audio.MediaScannerService;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.provider.Tags;
import com.ls.iris.apps.recorder.ui.dialog.DeleteFileDialog;
import com.ls.iris.apps.recorder.ui.dialog.DeleteTagDialog;
import com.ls.iris.apps.recorder.ui.dialog.FileExistsDialog;
import com.ls.iris.apps.recorder.ui.dialog.RenameFileDialog;
import com.ls.iris.apps.recorder.ui.dialog.RenameTagDialog;
import com.ls.iris.apps.recorder.utils.PrefUtils;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.ChoiceDialog;
import com.ls.iris.common.util.ChoiceListener;
import com.ls.iris.common.util.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The start screen: the recordings of the selected category and the library's tags, and the way to
 * every other screen.
 * It asks for the recording folders to be scanned each time it starts.
 */
public final class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that route results in onLoadFinished and onLoaderReset; onCreateLoader builds the
     * tags loader for any id that is neither recordings nor categories.
     */
    private static final int RECORDINGS_LOADER_ID = 1;
    private static final int TAGS_LOADER_ID = 2;
    private static final int CATEGORIES_LOADER_ID = 3;


    /**
     * Read by index below: 0 id, 1 title, 2 duration in milliseconds, 3 category name, 4 category
     * colour, 5 the _data path.
     */
    private static final String[] RECORDING_PROJECTION = {
            "_id", "recording_title", "recording_duration", "category_name", "category_color", "_data"};
    /**
     * The tags query joins recordings, so _id is qualified and aliased back to _id, the column a
     * CursorAdapter needs. Read by index: 0 tag id, 1 label, 3 recording id.
     */
    private static final String[] TAG_PROJECTION = {
            "tags._id AS _id", "tag_label", "recording_title", "recording_id"};

    /**
     * The lists are joins, which the library's change notices don't name: they reload on any
     * change to recordings or tags.
     */
    private final ContentObserver libraryObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // restartLoader discards the current loader and runs onCreateLoader again, so the
            // recordings query picks up the stored category. Category changes land here too, since
            // recording rows show category names and colours; the categories loader itself is not
            // restarted here.
            getLoaderManager().restartLoader(RECORDINGS_LOADER_ID, null, HomeActivity.this);
            getLoaderManager().restartLoader(TAGS_LOADER_ID, null, HomeActivity.this);
        }
    };

    private SimpleCursorAdapter recordingsAdapter;
    private SimpleCursorAdapter tagsAdapter;
    /**
     * Kept for the action mode, which reads checked positions and counts from it.
     */
    private ListView recordingsList;

    /**
     * The action bar's choice: all recordings, the library's categories, then "New category".
     */
    private ArrayAdapter<String> categoriesAdapter;
    /**
     * Parallel to categoriesAdapter except its last "New category" entry: position i has id
     * categoryIds.get(i) and colour categoryColors.get(i), so categoryIds.size() is the position
     * of "New category".
     */
    private final ArrayList<Long> categoryIds = new ArrayList<Long>();
    private final ArrayList<Integer> categoryColors = new ArrayList<Integer>();

    private final ActionBar.OnNavigationListener categoryListener = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int position, long itemId) {
            // "New category" is not a real selection: it opens the categories screen in insert
            // mode and puts the drop-down back on the category still selected.
            if (position == categoryIds.size()) {
                startActivity(new Intent(Intent.ACTION_INSERT, null, HomeActivity.this, CategoriesActivity.class));
                getActionBar().setSelectedNavigationItem(selectedPosition());
            } else if (categoryIds.get(position) != PrefUtils.getSelectedCategoryId(HomeActivity.this)) {
                PrefUtils.setSelectedCategoryId(HomeActivity.this, categoryIds.get(position));
                getLoaderManager().restartLoader(RECORDINGS_LOADER_ID, null, HomeActivity.this);
            }
            // Every selection is consumed.
            return true;
        }
    };

    /**
     * The selected category's place in the choice; all recordings when it is no longer there.
     */
    private int selectedPosition() {
        // indexOf gives -1 for an id no longer listed, e.g. a deleted category, and max turns that
        // into 0, all recordings.
        return Math.max(0, categoryIds.indexOf(PrefUtils.getSelectedCategoryId(this)));
    }

    private void showCategories(Cursor categories) {
        // Rebuilds the adapter and both parallel lists from scratch, with "all" first and "New
        // category" last, so positions stay aligned. Category cursor columns read by index: 0 id,
        // 1 name, 2 colour.
        categoriesAdapter.clear();
        categoryIds.clear();
        categoryColors.clear();
        categoriesAdapter.add(getString(R.string.categories_all));
        categoryIds.add(PrefUtils.NO_CATEGORY_SELECTED);
        // Colour 0 for the "all" entry, which the Record action passes along with no category.
        categoryColors.add(0);
        // moveToFirst returns false on an empty cursor, so with no categories only "all" and "New
        // category" are listed.
        for (boolean more = categories.moveToFirst(); more; more = categories.moveToNext()) {
            categoriesAdapter.add(categories.getString(1));
            categoryIds.add(categories.getLong(0));
            categoryColors.add(categories.getInt(2));
        }
        categoriesAdapter.add(getString(R.string.category_new));
        // Puts the drop-down back on the stored category after the list changed; this can report a
        // selection to categoryListener.
        getActionBar().setSelectedNavigationItem(selectedPosition());
    }

    /**
     * Selected recordings can be renamed (one), deleted (one) or moved to the other volume.
     */
    private final AbsListView.MultiChoiceModeListener selectionListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.activity_home_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rename and delete act on one recording, so they show only when exactly one is
            // checked; move takes any number but shows only when Environment reports more than one
            // storage.
            boolean single = recordingsList.getCheckedItemCount() == 1;
            menu.findItem(R.id.action_rename).setVisible(single);
            menu.findItem(R.id.action_delete).setVisible(single);
            menu.findItem(R.id.action_move).setVisible(Environment.isMultiStorage());
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Re-runs onPrepareActionMode so the menu follows the checked count.
            mode.invalidate();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Rename and delete use only the first id; they are visible only with one recording
            // checked.
            ArrayList<Long> ids = checkedIds();
            switch (item.getItemId()) {
                case R.id.action_rename:
                    RenameFileDialog.newInstance(ids.get(0), recordingTitle(ids.get(0))).show(getFragmentManager(), "dialog");
                    break;
                case R.id.action_delete:
                    DeleteFileDialog.newInstance(ids.get(0), recordingTitle(ids.get(0))).show(getFragmentManager(), "dialog");
                    break;
                case R.id.action_move:
                    moveRecordings(ids);
                    break;
                default:
                    return false;
            }
            // Each handled action ends the mode, which clears the checks.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private ArrayList<Long> checkedIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Positions that were checked and then unchecked stay in the array with false, so only
        // true values are collected.
        SparseBooleanArray checked = recordingsList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                ids.add(recordingsList.getItemIdAtPosition(checked.keyAt(i)));
            }
        }
        return ids;
    }

    private Cursor recordingAt(long id) {
        // Walks the adapter's cursor for the row with this _id and returns that cursor positioned
        // on it, so callers read columns at once; an id not in the cursor throws
        // IllegalArgumentException.
        Cursor cursor = recordingsAdapter.getCursor();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getLong(0) == id) {
                return cursor;
            }
        }
        throw new IllegalArgumentException("No recording " + id);
    }

    private String recordingTitle(long id) {
        return recordingAt(id).getString(1);
    }

    /**
     * The file of a recording kept on the device, or null.
     */
    private File recordingFile(long id) {
        // Column 5 is _data, which AudioManagementService.localFile turns into a File.
        return AudioManagementService.localFile(recordingAt(id).getString(5));
    }

    /**
     * Moves the recordings to the volume the first of them is not on; names that are taken there
     * are asked about first.
     */
    private void moveRecordings(ArrayList<Long> ids) {
        // The first recording decides the direction for all: if it is on the memory card they go
        // to device storage; otherwise, also when it has no local file, they go to the card.
        File first = recordingFile(ids.get(0));
        StorageVolume card = Environment.getMemoryCardStorage();
        boolean toPrimary = first != null && Environment.findVolume(first.getPath()) == card;
        File destination = (toPrimary ? Environment.getDeviceStorage() : card).getRecordingsDir();

        ArrayList<Long> clashing = new ArrayList<Long>();
        String clashingName = null;
        for (long id : ids) {
            File file = recordingFile(id);
            // A name clashes when a file of that name already exists in the destination and the
            // recording is not itself there, e.g. a.3gp on the card moving to device storage that
            // already holds a.3gp.
            if (file != null && new File(destination, file.getName()).exists() && !file.getParentFile().equals(destination)) {
                clashing.add(id);
                // Only the last clashing name is kept; it is passed to FileExistsDialog.
                clashingName = file.getName();
            }
        }
        if (clashing.isEmpty()) {
            // With no clashes all ids are moved at once as a long array; otherwise
            // FileExistsDialog receives all ids, the clashing ones, one clashing name and the
            // direction.
            AudioManagementService.moveRecords(this, toPrimary, CollectionUtils.toLongArray(ids));
        } else {
            FileExistsDialog.newInstance(ids, clashing, clashingName, toPrimary).show(getFragmentManager(), "dialog");
        }
    }

    private void scanRecordingFolders() {
        ArrayList<File> folders = new ArrayList<File>();
        // Device storage is always scanned; the memory card only when present.
        folders.add(Environment.getDeviceStorage().getRecordingsDir());
        StorageVolume card = Environment.getMemoryCardStorage();
        if (card != null) {
            folders.add(card.getRecordingsDir());
        }
        // The folders go as the Object array from toArray(), under the action and extra key given
        // here.
        startService(new Intent(this, MediaScannerService.class)
                .setAction("com.ls.iris.apps.recorder.ACTION_SCAN_DIRS")
                .putExtra("extra.EXTRA_DIRECTORIES", folders.toArray()));
    }

    private void onTagLongClicked(final Cursor tag) {
        // Read as strings by index of TAG_PROJECTION for the dialogs: 0 tag id, 1 label, 3
        // recording id.
        final String tagId = tag.getString(0);
        final String label = tag.getString(1);
        final String recordingId = tag.getString(3);
        final String rename = getString(R.string.rename);
        ChoiceDialog.create(this, R.string.tag_label_, new String[]{rename, getString(R.string.delete)}, new ChoiceListener() {
            @Override
            public void onChoiceSelected(String choice) {
                // The choice comes back as its display text, so it is compared with the same
                // rename string; anything else is taken as delete.
                if (choice.equals(rename)) {
                    RenameTagDialog.newInstance(tagId, label).show(getFragmentManager(), "dialog");
                } else {
                    DeleteTagDialog.newInstance(recordingId, tagId, label).show(getFragmentManager(), "dialog");
                }
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Title is bound as plain text; the binder below formats the details and colour views.
        recordingsAdapter = new SimpleCursorAdapter(this, R.layout.list_item_recording, null,
                new String[]{"recording_title", "recording_duration", "category_color"},
                new int[]{R.id.list_item_recording_title, R.id.list_item_recording_details, R.id.list_item_recording_color}, 0);
        recordingsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.list_item_recording_details) {
                    // Duration is in milliseconds: 125500 gives 125 seconds, shown as 2:05.
                    // Locale.US keeps the digits the same whatever the device locale.
                    long seconds = cursor.getLong(2) / 1000;
                    String duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
                    String category = cursor.getString(3);
                    ((TextView) view).setText(category == null ? duration : duration + "  " + category);
                    return true;
                }
                if (view.getId() == R.id.list_item_recording_color) {
                    // The colour view's background takes column 4.
                    view.setBackgroundColor(cursor.getInt(4));
                    return true;
                }
                // False lets SimpleCursorAdapter bind the title as plain text.
                return false;
            }
        });
        recordingsList = (ListView) findViewById(R.id.activity_home_list_recordings);
        recordingsList.setEmptyView(findViewById(R.id.activity_home_text_empty));
        recordingsList.setAdapter(recordingsAdapter);
        // In modal multi-choice a long press starts the action mode run by selectionListener.
        recordingsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        recordingsList.setMultiChoiceModeListener(selectionListener);
        recordingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click's id is the row's _id; the player gets the recording's uri and its
                // category name and colour.
                Cursor recording = recordingAt(id);
                PlayerActivity.start(HomeActivity.this, Recordings.recordingUri(String.valueOf(id)),
                        recording.getString(3), recording.getInt(4));
            }
        });

        tagsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"tag_label", "recording_title"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView tagsList = (ListView) findViewById(R.id.activity_home_list_tags);
        tagsList.setAdapter(tagsAdapter);
        tagsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem on a CursorAdapter returns its cursor moved to that position.
                onTagLongClicked((Cursor) tagsAdapter.getItem(position));
                return true;
            }
        });

        // The action bar's themed context makes the drop-down match the bar's theme.
        categoriesAdapter = new ArrayAdapter<String>(getActionBar().getThemedContext(), android.R.layout.simple_spinner_dropdown_item);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Replaces the title with a drop-down over categoriesAdapter whose selections go to
        // categoryListener.
        getActionBar().setListNavigationCallbacks(categoriesAdapter, categoryListener);
        // Until the categories load, a take goes into none
        categoryIds.add(PrefUtils.NO_CATEGORY_SELECTED);
        categoryColors.add(0);

        // The categories loader fills the drop-down through showCategories; until then categoryIds
        // holds only "all", so selectedPosition and the Record action have index 0 to use.
        getLoaderManager().initLoader(RECORDINGS_LOADER_ID, null, this);
        getLoaderManager().initLoader(TAGS_LOADER_ID, null, this);
        getLoaderManager().initLoader(CATEGORIES_LOADER_ID, null, this);
        // notifyForDescendants is true, so changes to rows below these uris also reach
        // libraryObserver.
        getContentResolver().registerContentObserver(Recordings.CONTENT_URI, true, libraryObserver);
        getContentResolver().registerContentObserver(Tags.CONTENT_URI, true, libraryObserver);
        getContentResolver().registerContentObserver(CategoriesContract.CONTENT_URI, true, libraryObserver);
    }

    @Override
    protected void onDestroy() {
        // One call removes the observer from all three uris registered in onCreate.
        getContentResolver().unregisterContentObserver(libraryObserver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        scanRecordingFolders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_record:
                int position = selectedPosition();
                // Position 0, "all", records with no category (-1) and colour 0; any other
                // position passes its own id and colour, e.g. position 2 passes categoryIds.get(2)
                // and categoryColors.get(2).
                RecordActivity.start(this, position == 0 ? -1L : categoryIds.get(position), categoryColors.get(position), false);
                return true;
            case R.id.action_categories:
                startActivity(new Intent(this, CategoriesActivity.class));
                return true;
            case R.id.action_settings:
                SettingsActivity.start(this);
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == RECORDINGS_LOADER_ID) {
            // The stored selection is read when the loader is created, which is why a category
            // change restarts this loader.
            long categoryId = PrefUtils.getSelectedCategoryId(this);
            // With no category selected there is no selection, so all recordings are listed,
            // newest first by recording_date_added.
            return new CursorLoader(this, Uri.withAppendedPath(Recordings.CONTENT_URI, "with_categories"), RECORDING_PROJECTION,
                    categoryId == PrefUtils.NO_CATEGORY_SELECTED ? null : "recording_category_id=?",
                    categoryId == PrefUtils.NO_CATEGORY_SELECTED ? null : new String[]{String.valueOf(categoryId)}, "recording_date_added DESC");
        }
        if (id == CATEGORIES_LOADER_ID) {
            // Sorted by category_name; the drop-down keeps this order between "all" and "New
            // category".
            return new CursorLoader(this, CategoriesContract.CONTENT_URI,
                    new String[]{"_id", "category_name", "category_color"}, null, null, "category_name");
        }
        // Keeps only joined rows that have a tag, sorted by recording title and then tag_position.
        return new CursorLoader(this, Uri.withAppendedPath(Tags.CONTENT_URI, "with_recordings"),
                TAG_PROJECTION, "tags._id IS NOT NULL", null, "recording_title, tag_position");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Categories go to the drop-down rather than a cursor adapter, so the cursor is read once
        // and not kept.
        if (loader.getId() == CATEGORIES_LOADER_ID) {
            showCategories(cursor);
            return;
        }
        (loader.getId() == RECORDINGS_LOADER_ID ? recordingsAdapter : tagsAdapter).swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == CATEGORIES_LOADER_ID) {
            // The categories cursor is not kept after showCategories, so there is nothing to
            // release.
            return;
        }
        (loader.getId() == RECORDINGS_LOADER_ID ? recordingsAdapter : tagsAdapter).swapCursor(null);
    }
}
