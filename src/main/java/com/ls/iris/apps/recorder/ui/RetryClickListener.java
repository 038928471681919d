package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.sync.DriveAuthenticator;

/**
 * Retry on the no-connection panel: the media controls come back and the source is loaded again.
 */
final class RetryClickListener implements View.OnClickListener {

    private final PlayerFragment fragment;

    RetryClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showMediaControls();
        DriveAuthenticator authenticator = fragment.authenticator;
        if (authenticator != null && authenticator.isAuthenticated()) {
            fragment.reload();
        } else {
            // Not signed in to Drive yet: check the network and sign in first, as on opening
            fragment.loadRemoteFile();
        }
    }
}
