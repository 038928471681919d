/*
 * Reloads the recording's tags when the observed content changes, but only while the fragment is
 * attached to an activity.
 */
package com.ls.iris.apps.recorder.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Tags changed: the fragment reads the recording's tags again.
 */
final class MediaObserver extends ContentObserver {

    private final PlayerFragment fragment;

    MediaObserver(PlayerFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (fragment.getActivity() != null) {
            fragment.restartTagLoader();
        }
    }
}
