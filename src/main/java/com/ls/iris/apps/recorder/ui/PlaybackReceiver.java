package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A local request to stop playing: playback stops, and leaving the screen will not keep it going
 * in the background.
 */
final class PlaybackReceiver extends BroadcastReceiver {

    static final String ACTION_STOP_PLAYBACK = "com.ls.iris.apps.recorder.ui.PlayerFragment.ACTION_STOP_PLAYBACK";

    private final PlayerFragment fragment;

    PlaybackReceiver(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_STOP_PLAYBACK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_STOP_PLAYBACK.equals(intent.getAction())) {
            fragment.setStopOnLeave(true);
            fragment.stopPlayback();
        }
    }
}
