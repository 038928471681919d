/*
 * Shows a single-field text dialog. createContentView builds an EditText configured from the input
 * hooks and keeps it for getInput, and onDialogCreated asks for the soft keyboard to be visible.
 * Subclasses must supply the positive button text; the negative button defaults to the platform
 * cancel string.
 */
package com.ls.iris.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public abstract class TextInputDialogFragment extends BaseDialogFragment {

    @Override
    protected abstract CharSequence getPositiveButtonText();
    
    @Override
    protected CharSequence getNegativeButtonText() {
        return getText(android.R.string.cancel);
    }
    
    protected int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    protected int getImeOptions() {
        return EditorInfo.IME_NULL;
    }

    protected CharSequence getHint() {
        return null;
    }
    
    protected CharSequence getInitialText() {
        return null;
    }

    protected InputFilter[] getInputFilters() {
        return null;
    }
    
    protected int getMaxLines() {
        return 1;
    }

    /**
     * Null until createContentView runs inside onCreateDialog, and replaced each time the dialog
     * is rebuilt.
     */
    private EditText input;

    protected final EditText getInput() {
        return input;
    }

    @Override
    protected final View createContentView(Context context) {
        EditText editText = new EditText(context);
        editText.setInputType(getInputType());
        editText.setImeOptions(getImeOptions());
        int maxLines = getMaxLines();
        // A maximum of 1 switches to single-line mode; any other value gives a fixed height of
        // that many lines, e.g. 3 shows three lines.
        editText.setSingleLine(maxLines == 1);
        editText.setLines(maxLines);

        InputFilter[] inputFilters = getInputFilters();
        if (inputFilters != null) editText.setFilters(inputFilters);

        CharSequence hint = getHint();
        if (hint != null) editText.setHint(hint);

        // The text is set before selectAll so the whole initial value is highlighted and typing
        // replaces it.
        editText.setText(getInitialText());
        editText.selectAll();
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input = editText;
        return editText;
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        super.onDialogCreated(dialog);
        //Show keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
