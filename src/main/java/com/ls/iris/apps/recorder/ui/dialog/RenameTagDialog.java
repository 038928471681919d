/*
 * Prompts for a new tag label, prefilled with the old one, and asks
 * AudioManagementService.renameTag to apply it by tag id. The id and old name come from the
 * newInstance arguments in onCreate. TextInputDialogFragment renders the field through these
 * getters. Blank or unchanged input triggers no rename.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.common.dialog.TextInputDialogFragment;

public final class RenameTagDialog extends TextInputDialogFragment {

    private static final String IARG_TAG_ID = "RenameTagDialogFragment.args.TAG_ID";
    private static final String IARG_TAG_OLD_NAME = "RenameTagDialogFragment.args.TAG_OLD_NAME";

    private String tagId;
    private String oldTagName;

    public static RenameTagDialog newInstance(String tagId, String oldTagName) {
        Bundle args = new Bundle();
        args.putString(IARG_TAG_ID, tagId);
        args.putString(IARG_TAG_OLD_NAME, oldTagName);
        RenameTagDialog fragment = new RenameTagDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.rename);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        String newName = getInput().getText().toString().trim();
        // A blank label is ignored, so the tag keeps its old name.
        if (newName.isEmpty()) {
            return;
        }

        if (!newName.equals(oldTagName)) {
            final Activity activity = getActivity();
            // A detached fragment has no activity, and the rename is then dropped without any
            // feedback.
            if (activity != null) {
                AudioManagementService.renameTag(activity, tagId, newName);
            }
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getText(R.string.enter_new_label_);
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
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    @Override
    protected CharSequence getHint() {
        return oldTagName;
    }

    @Override
    protected CharSequence getInitialText() {
        return oldTagName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            tagId = args.getString(IARG_TAG_ID);
            oldTagName = args.getString(IARG_TAG_OLD_NAME);
        } else {
            // Without arguments the tag id would be null, so creation fails here.
            throw new IllegalArgumentException("Arguments were not supplied");
        }
    }

}
