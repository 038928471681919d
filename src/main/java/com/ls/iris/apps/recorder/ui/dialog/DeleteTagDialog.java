/*
 * Confirms removing one tag from one recording and, on confirm, asks
 * AudioManagementService.deleteTag to do it using the record and tag ids. All three values arrive
 * as strings through the newInstance arguments and are read in onCreate. The label is used only to
 * build the confirmation message.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.common.dialog.BaseDialogFragment;

public final class DeleteTagDialog extends BaseDialogFragment {

    private static final String IARG_RECORD_ID = "DeleteTagDialogFragment.args.RECORD_ID";
    private static final String IARG_TAG_ID = "DeleteTagDialogFragment.args.TAG_ID";
    private static final String IARG_TAG_LABEL = "DeleteTagDialogFragment.args.TAG_LABEL";

    /**
     * Unlike the numeric ids in the other dialogs, these ids are kept as strings and passed on
     * unchanged.
     */
    private String recordId;
    private String tagId;
    private String tagLabel;

    public static DeleteTagDialog newInstance(String recordId, String tagId, String tagLabel) {
        Bundle args = new Bundle();
        args.putString(IARG_RECORD_ID, recordId);
        args.putString(IARG_TAG_ID, tagId);
        args.putString(IARG_TAG_LABEL, tagLabel);
        DeleteTagDialog fragment = new DeleteTagDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.delete);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        final Activity activity = getActivity();
        if (activity != null) {
            // When the fragment is detached there is no activity, and no deletion is requested.
            AudioManagementService.deleteTag(activity, recordId, tagId);
        }
    }

    @Override
    protected CharSequence getMessage() {
        // The tag label fills the placeholder in the question text.
        return getString(R.string.delete_tag_0_, tagLabel);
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
            recordId = args.getString(IARG_RECORD_ID);
            tagId = args.getString(IARG_TAG_ID);
            tagLabel = args.getString(IARG_TAG_LABEL);
        } else {
            // Without arguments both ids would be null, so creation fails at this point.
            throw new IllegalArgumentException("Arguments were not supplied");
        }
    }

}
