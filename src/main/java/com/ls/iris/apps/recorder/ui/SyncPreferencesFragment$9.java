package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

class SyncPreferencesFragment$9 implements DialogInterface.OnDismissListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$9(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Lets the next connection failure start a new resolution once this dialog has closed.
        fragment.resolvingError = false;
    }
}
