/*
 * Supplies the title, message and OK label of a text-input dialog and, on OK, passes the trimmed
 * code to the activity.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.FragmentManager;
import android.content.DialogInterface;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.dialog.TextInputDialogFragment;

/**
 * Asks for a promo code; OK hands a non-empty code, with this dialog's tag, to the activity, which
 * must be a StringPairCallback.
 */
public final class PromoDialog extends TextInputDialogFragment {

    public static PromoDialog newInstance() {
        return new PromoDialog();
    }

    public void showDialog(FragmentManager fragmentManager, String tag) {
        show(fragmentManager, tag);
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.pref_title_promo_code);
    }

    @Override
    protected CharSequence getMessage() {
        return getText(R.string.Enter_the_promo_code);
    }

    @Override
    protected CharSequence getPositiveButtonText() {
        return getText(android.R.string.ok);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        String code = getInput().getText().toString().trim();
        // A blank code is dropped without any reply, and a detached dialog has no activity to
        // tell. The tag lets the activity tell this dialog's result from others, and an activity
        // that is not a StringPairCallback fails the cast.
        if (!code.isEmpty() && getActivity() != null) {
            ((StringPairCallback) getActivity()).onResult(getTag(), code);
        }
    }
}
