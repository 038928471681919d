/*
 * Shows the category list from two loaders that feed one adapter: one loads the categories sorted
 * by name without regard to case, the other loads recording counts grouped by category id. A
 * content observer on the recordings uri makes the counts loader reload. Edit mode is one flag
 * held here, saved across re-creation, pushed into the adapter and shown in the options menu,
 * where Edit and Done swap. A name typed in the new-item row is inserted through the provider, and
 * the row buttons open dialogs for the Category in their tag. The observer is registered in
 * onActivityCreated and removed in onDestroy.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.ui.dialog.ChangeCategoryColorDialog;
import com.ls.iris.apps.recorder.ui.dialog.DeleteCategoryDialog;
import com.ls.iris.apps.recorder.ui.dialog.RenameCategoryDialog;
import com.ls.iris.apps.recorder.ui.view.DoneListener;
import com.ls.iris.apps.recorder.ui.view.NewItemView;

/**
 * The categories with their colours and the number of recordings in each, a row to add a category,
 * and an edit mode (the Edit action or a long press on a category) in which each category can be
 * renamed, recoloured or deleted through the category dialogs. CategoriesActivity leaves edit mode
 * on Back.
 */
public final class CategoriesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        DoneListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the edit-mode flag and onCreate reads it
     * back.
     */
    private static final String STATE_EDIT_MODE = "CategoriesFragment.state.EDIT_MODE";

    /**
     * Loader ids that route results in onLoadFinished and onLoaderReset, so they must differ;
     * onCreateLoader builds the categories loader for any id other than LOADER_COUNTS.
     */
    private static final int LOADER_CATEGORIES = 0;
    private static final int LOADER_COUNTS = 1;

    /**
     * Columns handed to the adapter through swapCursor.
     */
    private static final String[] CATEGORIES_PROJECTION = {
            BaseColumns._ID, "category_name", "category_color"};
    /**
     * Read by index in onLoadFinished: column 0 is the category id, column 1 the number of
     * recordings with that id.
     */
    private static final String[] COUNTS_PROJECTION = {"recording_category_id", "COUNT(*)"};

    /**
     * Recordings.CONTENT_URI with the segment count_in_categories appended, queried by the counts
     * loader.
     */
    private static final Uri COUNTS_URI = Uri.withAppendedPath(Recordings.CONTENT_URI, "count_in_categories");

    /**
     * Created in onCreateView, so it is null before the view exists; setEditMode checks for that.
     */
    private CategoriesAdapter adapter;
    private NewItemView newItemView;
    /**
     * Holds edit mode even before the view or adapter exist; onCreateView copies it into the new
     * adapter.
     */
    private boolean editMode;

    /**
     * The provider notifies changes on recordings and recordings/<id>, never on the grouped uri, so
     * the counts are reloaded on any change below recordings.
     */
    private final ContentObserver recordingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // A null loader means the counts loader has not been initialised yet, so there is
            // nothing to refresh. onContentChanged makes a started loader load again, and a
            // stopped one remembers the change for when it starts.
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_COUNTS);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
    };

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Shows (true) or hides the rename, colour and delete actions of every category.
     */
    public void setEditMode(boolean editMode) {
        // An unchanged value returns early, so neither the adapter nor the menu is touched.
        if (this.editMode == editMode) {
            return;
        }
        this.editMode = editMode;
        if (adapter != null) {
            adapter.setEditMode(editMode);
        }
        // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which swaps
        // Edit and Done; with no activity the flag is still stored and the menu reads it when
        // prepared later.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

// ================================ + + + LIFECYCLE + + + ================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls this fragment's onCreateOptionsMenu or
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        // Restored before onCreateView runs, so the new adapter starts in the saved mode.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(STATE_EDIT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        newItemView = (NewItemView) view.findViewById(R.id.fragment_categories_new_item);
        newItemView.setOnDoneClickedListener(this);

        adapter = new CategoriesAdapter(getActivity(), this);
        // Must follow the adapter's creation, since editMode may already be true from saved state
        // or an earlier setEditMode call.
        adapter.setEditMode(editMode);
        ListView listView = (ListView) view.findViewById(R.id.fragment_categories_list);
        // The empty view stands in for the list while the adapter has no rows, e.g. before the
        // categories loader delivers.
        listView.setEmptyView(view.findViewById(R.id.fragment_categories_empty));
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started to add a category: the new-item row opens ready to type (the activity asks for
        // the keyboard). On re-creation the row restores its own state.
        Intent intent = getActivity().getIntent();
        // HomeActivity's "New category" entry starts CategoriesActivity with ACTION_INSERT, which
        // is what this matches.
        if (savedInstanceState == null && intent != null && Intent.ACTION_INSERT.equals(intent.getAction())) {
            newItemView.setEditTextMode(true);
        }

        // notifyForDescendants is true, so changes to recordings/<id> reach the observer as well
        // as changes to recordings.
        getActivity().getContentResolver().registerContentObserver(Recordings.CONTENT_URI, true, recordingsObserver);
        // initLoader reuses a loader with the same id across configuration changes and hands back
        // its last cursor rather than querying again.
        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
        getLoaderManager().initLoader(LOADER_COUNTS, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag is saved; the list content comes back from the loaders.
        outState.putBoolean(STATE_EDIT_MODE, editMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        if (activity != null) {
            // Pairs with the registration in onActivityCreated.
            activity.getContentResolver().unregisterContentObserver(recordingsObserver);
        }
    }

// ================================ + + + MENU + + + ================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_categories, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Exactly one of Edit and Done is visible: Edit outside edit mode, Done inside it.
        menu.findItem(R.id.fragment_categories_menu_edit).setVisible(!editMode);
        menu.findItem(R.id.fragment_categories_menu_done).setVisible(editMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment_categories_menu_edit:
                setEditMode(true);
                return true;

            case R.id.fragment_categories_menu_done:
                setEditMode(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

// ================================ + + + LISTENERS + + + ================================

    /**
     * Adds a category with the typed name and the first palette colour. NewItemView hands over its
     * hint when nothing was typed, so the field itself is checked: an empty name adds nothing.
     */
    @Override
    public void onDone(NewItemView view, String text) {
        // Only whitespace counts as empty, so a name of "  " adds nothing; the stored name is the
        // text as NewItemView passed it.
        TextView input = (TextView) view.findViewById(R.id.view_new_item_text_edit);
        if (input.getText().toString().trim().isEmpty()) {
            return;
        }
        // A detached fragment has no content resolver to insert through, so the typed name is
        // dropped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("category_name", text);
        // Every new category starts with element 0 of the color_categories resource array.
        cv.put("category_color", getResources().getIntArray(R.array.color_categories)[0]);
        activity.getContentResolver().insert(CategoriesContract.CONTENT_URI, cv);
    }

    /**
     * The rename, colour and delete buttons of a row; each carries its row's Category as tag.
     */
    @Override
    public void onClick(View v) {
        // A view with no tag is ignored.
        Category category = (Category) v.getTag();
        if (category == null) {
            return;
        }
        // An id other than the three buttons does nothing.
        switch (v.getId()) {
            case R.id.list_item_category_button_rename:
                // Rename and delete take only the id and name; the colour dialog is given the
                // whole Category.
                RenameCategoryDialog.newInstance(category.getId(), category.getName())
                        .show(getFragmentManager(), "RenameCategoryDialog");
                break;

            case R.id.list_item_category_button_color:
                ChangeCategoryColorDialog.newInstance(category)
                        .show(getFragmentManager(), "ChangeCategoryColorDialog");
                break;

            case R.id.list_item_category_button_delete:
                DeleteCategoryDialog.newInstance(category.getId(), category.getName())
                        .show(getFragmentManager(), "DeleteCategoryDialog");
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // While already editing, returning false leaves the long press unconsumed; otherwise the
        // press is consumed and turns on edit mode for every row, whichever row was pressed.
        if (editMode) {
            return false;
        }
        setEditMode(true);
        return true;
    }

// ================================ + + + LOADERS + + + ================================

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_COUNTS) {
            return new CursorLoader(getActivity(), COUNTS_URI, COUNTS_PROJECTION, null, null, null);
        }
        // COLLATE NOCASE orders names without regard to case, e.g. "apple" before "Banana".
        return new CursorLoader(getActivity(), CategoriesContract.CONTENT_URI, CATEGORIES_PROJECTION,
                null, null, "category_name COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_COUNTS) {
            // One row per recording_category_id; uncategorised recordings (null) are not listed.
            LongSparseArray<Integer> counts = new LongSparseArray<Integer>();
            if (data != null) {
                // Rewinding to -1 makes the first moveToNext land on row 0 even if an earlier
                // delivery of the same cursor left it moved.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    if (!data.isNull(0)) {
                        // Keyed by category id, e.g. the row (7, 3) means category 7 holds three
                        // recordings; a repeated id overwrites the earlier count.
                        counts.put(data.getLong(0), data.getInt(1));
                    }
                }
            }
            // A fresh map replaces the adapter's counts on each delivery, so a category whose last
            // recording is gone no longer has an entry.
            adapter.setCounts(counts);
        } else {
            // swapCursor does not close the old cursor; the loader closes the cursors it
            // delivered.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_COUNTS) {
            // The loader is about to release its data, so the adapter is left holding no counts
            // and no cursor.
            adapter.setCounts(null);
        } else {
            adapter.swapCursor(null);
        }
    }
}
