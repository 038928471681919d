/*
 * Lets the user pick a new color for one category and writes it straight to the categories content
 * provider. The category travels as a Parcelable argument from newInstance and is unpacked in
 * onCreate, before onCreateDialog builds the swatch list and checks the current color. A click
 * updates the row whose _ID matches the category and then dismisses; Cancel closes without
 * writing.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.provider.CategoriesContract;

public final class ChangeCategoryColorDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String IEXTRA_CATEGORY = "DialogChangeCategoryColour.extras.CATEGORY";

    private Category category;

    public static ChangeCategoryColorDialog newInstance(Category category) {
        Bundle args = new Bundle();
        args.putParcelable(IEXTRA_CATEGORY, category);
        ChangeCategoryColorDialog fragment = new ChangeCategoryColorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Committing with state loss allows showing the dialog after the host has saved its state, but
     * the dialog may then be missing if the activity is restored from that state.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

// ================================ + + + LIFECYCLE + + + ================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // Without arguments there is no category, and onCreateDialog and onItemClick would
            // fail later on, so the failure happens here instead.
            throw new RuntimeException("No arguments suplied. Make sure you obtained this Dialog using createDialog() method");
        } else {
            // The Parcelable Category must be rebuilt with the app's class loader, because the
            // bundle's default loader may not know this class.
            args.setClassLoader(ChangeCategoryColorDialog.class.getClassLoader());
            category = args.getParcelable(IEXTRA_CATEGORY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout root must be an AbsListView. It is inflated without a parent because the
        // AlertDialog hosts it.
        AbsListView listview = (AbsListView) inflater.inflate(R.layout.dialog_change_category_color, null);

        CategoryColorAdapter adapter = new CategoryColorAdapter(context);
        listview.setAdapter(adapter);

        // The scan stops at the first match, so a duplicated palette color checks only its first
        // swatch. A category color that is not in the palette leaves nothing checked.
        for (int i=0; i < adapter.getCount(); i++) {
            if (adapter.getColor(i) == category.getColor()) {
                listview.setItemChecked(i, true);
                break;
            }
        }

        listview.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.Color_for_category_name, category.getName()))
                .setView(listview)
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

// ================================ + + + LISTENERS + + + ================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Context context = getActivity();
        // A detached fragment has no activity; nothing is written then, but the dialog is still
        // dismissed below.
        if (context != null) {
            // getItemAtPosition returns the adapter's getItem value, which is the boxed color int.
            int color = (Integer) parent.getItemAtPosition(position);

            final ContentResolver cr = context.getContentResolver();
            final ContentValues cv = new ContentValues();
            cv.put("category_color", color);
            // The _ID selection limits the update to this category's row.
            cr.update(CategoriesContract.CONTENT_URI, cv, BaseColumns._ID + "=?",
                    new String[]{String.valueOf(category.getId())});
        }

        dismiss();
    }

}
