/*
 * Builds an AlertDialog from hook methods that subclasses override. onCreateDialog asks for the
 * title, message and optional content view, adds each button whose text hook returns non-null, and
 * routes that button's click to the matching on...Click hook. It then passes the finished dialog
 * to onDialogCreated before returning it. Only getTitle must be implemented; every other hook
 * returns null or does nothing by default.
 */
package com.ls.iris.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Base for alert dialogs whose title, message, content view and buttons are supplied by subclasses.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract CharSequence getTitle();

    protected CharSequence getMessage() {
        return null;
    }

    protected CharSequence getNegativeButtonText() {
        return null;
    }

    protected CharSequence getPositiveButtonText() {
        return null;
    }

    protected CharSequence getNeutralButtonText() {
        return null;
    }

    protected View createContentView(Context context) {
        return null;
    }

    protected void onDialogCreated(AlertDialog dialog) {
    }

    protected void onPositiveClick(DialogInterface dialog) {
    }

    protected void onNegativeClick(DialogInterface dialog) {
    }

    protected void onNeutralClick(DialogInterface dialog) {
    }

    /**
     * Commits with commitAllowingStateLoss, so the dialog can be shown after the activity's state
     * is saved, at the cost of losing it if that state is later restored.
     */
    public void showAllowingStateLoss(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Without an attached activity there is no context for the builder, so no dialog is
        // returned.
        if (activity == null) return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle())
                .setMessage(getMessage());

        View v = createContentView(activity);
        if (v != null) builder.setView(v);

        // A null text leaves the button out entirely, so overriding the text hook is what adds the
        // button and enables its click hook.
        CharSequence positiveText = getPositiveButtonText();
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveClick(dialog);
                }
            });
        }

        CharSequence negativeText = getNegativeButtonText();
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeClick(dialog);
                }
            });
        }

        CharSequence neutralText = getNeutralButtonText();
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNeutralClick(dialog);
                }
            });
        }

        AlertDialog dialog = builder.create();

        // Runs after create() but before the dialog is shown, so subclasses can adjust its window
        // here.
        onDialogCreated(dialog);

        return dialog;
    }
}
