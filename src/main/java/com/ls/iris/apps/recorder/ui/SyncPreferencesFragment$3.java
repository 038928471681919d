package com.ls.iris.apps.recorder.ui;

import android.content.IntentSender;
import android.preference.Preference;

import com.google.android.gms.drive.Drive;
import com.ls.iris.common.util.Logger;

/** Called when the user taps on the "Drive folder" preference */
class SyncPreferencesFragment$3 implements Preference.OnPreferenceClickListener {
    final SyncPreferencesFragment fragment;

    SyncPreferencesFragment$3(SyncPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Does nothing unless a client exists and is connected. The picker is limited to the folder
        // MIME type.
        if (fragment.apiClient != null && fragment.apiClient.isConnected()) {
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"}).build(fragment.apiClient);
            try {
                // Started on the activity, so the result reaches the fragment only through
                // SyncPreferencesActivity's forwarding.
                fragment.getActivity().startIntentSenderForResult(intentSender, SyncPreferencesFragment.REQUEST_CODE_GET_FOLDER, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException exception) {
                Logger.error(SyncPreferencesFragment.TAG, "Unable to send intent", exception);
            }
        }
        return true;
    }
}
