/*
 * Prompts for a new recording title, prefilled with the current one, and hands it to
 * AudioManagementService.renameRecord on confirm. Input is filtered for file-name characters and
 * capped in length. Unlike the category and tag dialogs, a blank entry still leads to a rename
 * call, using the current title. The id and title come from the newInstance arguments.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.common.util.FileNameInputFilter;
import com.ls.iris.common.dialog.TextInputDialogFragment;

public final class RenameFileDialog extends TextInputDialogFragment {

    private static final String IEXTRA_FILE_ID = "RenameDialog.extras.file.id";
    private static final String IEXTRA_FILE_TITLE = "RenameDialog.extras.file.title";

    private long fileId;
    private String title;

    public static RenameFileDialog newInstance(long fileId, String title) {
        // Only negative ids are rejected, so an id of 0 is accepted.
        if (fileId < 0) {
            throw new IllegalArgumentException("fileId must be positive");
        }
        Bundle extras = new Bundle();
        extras.putLong(IEXTRA_FILE_ID, fileId);
        extras.putString(IEXTRA_FILE_TITLE, title);
        RenameFileDialog dialog = new RenameFileDialog();
        dialog.setArguments(extras);
        return dialog;
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.rename_audio_record);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        final EditText editText = getInput();

        // Spaces around the title are trimmed, so "  Memo  " is stored as "Memo".
        String newTitle = editText.getText().toString().trim();

        // fall back to the current title shown as hint
        if (newTitle.isEmpty()) {
            newTitle = editText.getHint().toString();
        }

        final Activity activity = getActivity();
        if (activity != null) {
            // The rename is sent even when the title has not changed.
            AudioManagementService.renameRecord(activity, fileId, newTitle, false);
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getText(R.string.enter_new_name_);
    }

    @Override
    protected CharSequence getPositiveButtonText() {
        return getText(R.string.rename);
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    @Override
    protected CharSequence getHint() {
        return title;
    }

    @Override
    protected CharSequence getInitialText() {
        return title;
    }

    @Override
    protected int getImeOptions() {
        return EditorInfo.IME_ACTION_DONE;
    }

    @Override
    protected InputFilter[] getInputFilters() {
        // The filters run in order: the file-name filter processes each edit first, and then the
        // total length is capped at 255 characters.
        return new InputFilter[] {
                new FileNameInputFilter(),
                new InputFilter.LengthFilter(255)
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no null check here, so this dialog must be created through newInstance for the
        // arguments to exist.
        Bundle args = getArguments();
        fileId = args.getLong(IEXTRA_FILE_ID);
        title = args.getString(IEXTRA_FILE_TITLE);
    }

}
