/*
 * Resolves name clashes when moving recordings between device memory and the memory card. It holds
 * every id to move plus the subset that already exists at the destination. Replace moves all of
 * them, Skip moves only those without a clash, and Cancel moves nothing. Both collections pass
 * through the arguments bundle as Serializable values. moveToPrimaryStorage sets both the move
 * direction and the wording of the message.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.common.dialog.BaseDialogFragment;
import com.ls.iris.common.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;

public final class FileExistsDialog extends BaseDialogFragment {

    private static final String ARG_FILE_IDS = "FileExistsDialogFragment.args.FILE_IDS";
    private static final String ARG_EXISTING_FILE_IDS = "FileExistsDialogFragment.args.EXISTING_FILES_IDS";
    private static final String ARG_EXISTING_FILE_NAME = "FileExistsDialogFragment.args.EXISTING_FILE_NAME";
    private static final String ARG_MOVE_TO_PRIMARY_STORAGE = "FileExistsDialogFragment.args.MOVE_TO_PRIMARY_STORAGE";

    /**
     * Skip removes the clashing ids from this collection in place, before the move.
     */
    private Collection<Long> fileIds;
    private Collection<Long> existingFileIds;
    private String existingFileName;
    private boolean moveToPrimaryStorage;

    public static FileExistsDialog newInstance(Collection<Long> fileIds, Collection<Long> existingFileIds, String existingFileName, boolean moveToPrimaryStorage) {
        // An empty list would leave nothing to move and would make the plural count zero.
        if (fileIds.isEmpty()) {
            throw new IllegalArgumentException("fileIds can't be empty");
        }
        if (existingFileIds.isEmpty()) {
            throw new IllegalArgumentException("existingFilesIds can't be empty");
        }
        // putSerializable needs a Serializable value; common implementations such as ArrayList and
        // HashSet qualify.
        if (!(fileIds instanceof Serializable)) {
            throw new IllegalArgumentException("fileIds must be Serializable");
        }
        if (!(existingFileIds instanceof Serializable)) {
            throw new IllegalArgumentException("existingFilesIds must be Serializable");
        }
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE_IDS, (Serializable) fileIds);
        args.putSerializable(ARG_EXISTING_FILE_IDS, (Serializable) existingFileIds);
        args.putString(ARG_EXISTING_FILE_NAME, existingFileName);
        args.putBoolean(ARG_MOVE_TO_PRIMARY_STORAGE, moveToPrimaryStorage);
        FileExistsDialog dialog = new FileExistsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected CharSequence getTitle() {
        // The plural form follows the number of clashes: for example, 1 clash gives the singular
        // title and 3 give the plural one.
        return getResources().getQuantityText(R.plurals.File_exists, existingFileIds.size());
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Replace passes every id, clashing ones included, so the existing files at the
            // destination are overwritten by the move.
            AudioManagementService.moveRecords(activity, moveToPrimaryStorage, CollectionUtils.toLongArray(fileIds));
        }
    }

    @Override
    protected CharSequence getMessage() {
        Resources resources = getResources();
        // The flag picks which destination the message names. existingFileName fills the
        // placeholder whatever the clash count is.
        return resources.getQuantityString(moveToPrimaryStorage
                ? R.plurals.s_already_exists_on_device_memory_
                : R.plurals.s_already_exists_on_memory_card_, existingFileIds.size(), existingFileName);
    }

    @Override
    protected void onNeutralClick(DialogInterface dialog) {
        // Skip: move only the files that don't already exist at the destination
        fileIds.removeAll(existingFileIds);
        // For example, fileIds {1,2,3} with existing {2} moves {1,3}. If every file clashes, the
        // set becomes empty and no move is requested.
        if (!fileIds.isEmpty()) {
            final Activity activity = getActivity();
            if (activity != null) {
                AudioManagementService.moveRecords(activity, moveToPrimaryStorage, CollectionUtils.toLongArray(fileIds));
            }
        }
    }

    @Override
    protected CharSequence getPositiveButtonText() {
        return getText(R.string.Replace);
    }

    @Override
    protected CharSequence getNegativeButtonText() {
        return getText(android.R.string.cancel);
    }

    @Override
    protected CharSequence getNeutralButtonText() {
        // A single file gets no Skip label; with several files, Skip lets the files that do not
        // clash go through.
        return fileIds.size() == 1 ? null : getText(R.string.Skip);
    }

    @SuppressWarnings("unchecked") // because of Collection<Long>
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("No arguments suplied. Make sure you obtained this Dialog using newInstance() method");
        } else {
            // These casts are unchecked, so the element type is never verified at runtime and the
            // values are assumed to be Long ids.
            fileIds = (Collection<Long>) args.getSerializable(ARG_FILE_IDS);
            existingFileIds = (Collection<Long>) args.getSerializable(ARG_EXISTING_FILE_IDS);
            existingFileName = args.getString(ARG_EXISTING_FILE_NAME);
            moveToPrimaryStorage = args.getBoolean(ARG_MOVE_TO_PRIMARY_STORAGE);
        }
    }

}
