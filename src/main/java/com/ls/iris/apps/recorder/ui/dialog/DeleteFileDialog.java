/*
 * Asks before deleting one recording and hands its id to AudioManagementService.deleteRecords on
 * confirm. The id and title come from the newInstance arguments. onCreate also reads the sync
 * state once, and that flag chooses between two confirmation messages.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.util.DbUtils;
import com.ls.iris.common.dialog.BaseDialogFragment;

public final class DeleteFileDialog extends BaseDialogFragment {

    private static final String ARG_FILE_ID = "DeleteFileDialogFragment.args.id";
    private static final String ARG_FILE_TITLE = "DeleteFileDialogFragment.args.title";

    private long fileId;
    private String title;
    /**
     * This flag is captured once in onCreate and is not refreshed while the dialog stays open.
     */
    private boolean syncReady;

    public static DeleteFileDialog newInstance(long id, String title) {
        Bundle args = new Bundle();
        args.putLong(ARG_FILE_ID, id);
        args.putString(ARG_FILE_TITLE, title);
        DeleteFileDialog dialog = new DeleteFileDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.delete_audio_record);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The service takes a batch of ids, so the single id is wrapped in a one-element
            // array.
            AudioManagementService.deleteRecords(activity, new long[]{ fileId });
        }
    }

    @Override
    protected CharSequence getMessage() {
        // Both message variants take the recording title as their format argument; only the sync
        // flag decides which text is shown.
        return getString(syncReady
                ? R.string.do_you_really_want_to_delete_0_record_sync_
                : R.string.do_you_really_want_to_delete_0_record_, title);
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
            fileId = args.getLong(ARG_FILE_ID);
            title = args.getString(ARG_FILE_TITLE);
        } else {
            throw new RuntimeException("No arguments. Use DeleteFileDialogFragment.newInstance(long, String) to create");
        }

        // The sync settings need a context, so this line depends on the fragment being attached
        // when onCreate runs.
        syncReady = SyncSettings.getInstance(DbUtils.checkNotNull(getActivity())).isSyncReady();
    }

}
