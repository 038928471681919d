package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ls.iris.common.audio.MediaPlaybackServiceBase;

/**
 * The playback service could not open the source: the fragment tells the user why.
 */
final class ErrorReceiver extends BroadcastReceiver {

    private final PlayerFragment fragment;

    ErrorReceiver(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Exception e = (Exception) intent.getSerializableExtra(MediaPlaybackServiceBase.EXTRA_EXCEPTION);
        if (e != null) {
            fragment.handleDataSourceError(e);
        }
    }
}
