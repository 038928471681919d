package com.ls.iris.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Dialogs that hand one string to a ChoiceListener.
 */
public final class ChoiceDialog {

    private ChoiceDialog() {
    }

    /** A list of items; tapping one closes the dialog and reports that item. */
    public static Dialog create(Context context, int titleRes, final String[] items, final ChoiceListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoiceSelected(items[which]);
                    }
                })
                .create();
    }

    /** A one-line text entry; OK reports the text as typed, Cancel reports nothing. */
    public static Dialog create(Context context, int titleRes, int messageRes, String initialText, final ChoiceListener listener) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(initialText);
        // Selected so that typing replaces it
        input.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoiceSelected(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }
}
