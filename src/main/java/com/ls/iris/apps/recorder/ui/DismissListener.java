package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

/**
 * The tag name dialog is gone: the tag button takes clicks again.
 */
final class DismissListener implements DialogInterface.OnDismissListener {

    private final PlayerFragment fragment;

    DismissListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (fragment.tagAddButton != null) {
            fragment.tagAddButton.setClickable(true);
        }
    }
}
