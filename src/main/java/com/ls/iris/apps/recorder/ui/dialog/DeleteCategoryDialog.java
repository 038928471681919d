/*
 * Confirms deleting a category and, on confirm, deletes its row from the categories provider by
 * _ID. The id and name come from newInstance arguments and are read in onCreate. The base dialog
 * fragment supplies the title, message and button labels through the getters. If the deleted
 * category was the one stored as selected in preferences, that preference is replaced.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.utils.PrefUtils;
import com.ls.iris.common.dialog.BaseDialogFragment;

public final class DeleteCategoryDialog extends BaseDialogFragment {

    private static final String IARG_CATEGORY_ID = "DeleteCategoryDialogFragment.args.CATEGORY_ID";
    private static final String IARG_CATEGORY_NAME = "DeleteCategoryDialogFragment.args.CATEGORY_NAME";

    private long categoryId;
    private String categoryName;

    public static DeleteCategoryDialog newInstance(long categoryId, String categoryName) {
        Bundle args = new Bundle();
        args.putLong(IARG_CATEGORY_ID, categoryId);
        args.putString(IARG_CATEGORY_NAME, categoryName);
        DeleteCategoryDialog fragment = new DeleteCategoryDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.Delete_category);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        final Context context = getActivity();
        if (context != null) {
            final ContentResolver cr = context.getContentResolver();
            cr.delete(CategoriesContract.CONTENT_URI, BaseColumns._ID + "=?",
                    new String[]{String.valueOf(categoryId)});
            // Only a selection that pointed at the deleted row is replaced; any other selected
            // category is left alone.
            if (PrefUtils.getSelectedCategoryId(context) == categoryId) {
                // The stored id is overwritten so the preference no longer names a category that
                // was just deleted.
                PrefUtils.setSelectedCategoryId(context, -100L);
            }
        }
    }

    @Override
    protected CharSequence getMessage() {
        // The category name is substituted into the warning text.
        return getString(R.string.Category_0_is_going_to_be_deleted_all_recordings_will_be_moved_,
                categoryName);
    }

    @Override
    protected CharSequence getPositiveButtonText() {
        return getText(R.string.delete);
    }

    @Override
    protected CharSequence getNegativeButtonText() {
        return getText(android.R.string.cancel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getLong(IARG_CATEGORY_ID);
            categoryName = args.getString(IARG_CATEGORY_NAME);
        } else {
            // Missing arguments would leave categoryId at zero, and a delete would then target the
            // wrong row, so the dialog fails at creation.
            throw new IllegalArgumentException("Arguments were not supplied");
        }
    }

}
