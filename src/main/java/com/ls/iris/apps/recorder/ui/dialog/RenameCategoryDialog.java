/*
 * Prompts for a new category name, prefilled with the current one, and writes it to the
 * category_name column of the row with the category's _ID. TextInputDialogFragment hosts the input
 * field and uses these getters for its text, hint, input type and buttons. Blank or unchanged
 * input writes nothing.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.InputType;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.common.dialog.TextInputDialogFragment;

public final class RenameCategoryDialog extends TextInputDialogFragment {

    private static final String IARG_CATEGORY_ID = "RenameCategoryDialogFragment.args.CATEGORY_ID";
    private static final String IARG_CATEGORY_NAME = "RenameCategoryDialogFragment.args.CATEGORY_NAME";

    private long categoryId;
    private String categoryName;

    public static RenameCategoryDialog newInstance(long categoryId, String categoryName) {
        Bundle args = new Bundle();
        args.putLong(IARG_CATEGORY_ID, categoryId);
        args.putString(IARG_CATEGORY_NAME, categoryName);
        RenameCategoryDialog fragment = new RenameCategoryDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.Rename_category);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        // Leading and trailing spaces are dropped, so "  Work " becomes "Work".
        String newName = getInput().getText().toString().trim();
        // A blank entry keeps the old name instead of storing an empty one.
        if (newName.isEmpty()) {
            return;
        }

        // The comparison is case-sensitive, so "work" against "Work" still counts as a change and
        // is written.
        if (!newName.equals(categoryName)) {
            Context context = getActivity();
            if (context != null) {
                ContentResolver cr = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("category_name", newName);
                // The _ID selection restricts the update to the one category being renamed.
                cr.update(CategoriesContract.CONTENT_URI, cv, BaseColumns._ID + "=?",
                        new String[]{String.valueOf(categoryId)});
            }
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getText(R.string.Enter_new_name_);
    }

    @Override
    protected CharSequence getPositiveButtonText() {
        return getText(R.string.rename);
    }

    @Override
    protected CharSequence getNegativeButtonText() {
        return getText(android.R.string.cancel);
    }

    @Override
    protected int getInputType() {
        // Plain text with sentence capitalization, so the keyboard starts the name with a capital
        // letter.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    @Override
    protected CharSequence getHint() {
        return categoryName;
    }

    @Override
    protected CharSequence getInitialText() {
        return categoryName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // Without arguments the id would be zero and the update would target the wrong row, so
            // creation fails here.
            throw new IllegalArgumentException("Arguments were not supplied");
        } else {
            categoryId = args.getLong(IARG_CATEGORY_ID);
            categoryName = args.getString(IARG_CATEGORY_NAME);
        }
    }

}
