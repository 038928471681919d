package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

/** Called when the user cancels the Play Services error dialog: without the services there is nothing to set */
class SyncPreferencesActivity$1 implements DialogInterface.OnCancelListener {
    final SyncPreferencesActivity activity;

    SyncPreferencesActivity$1(SyncPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
