/*
 * Turns each state broadcast from the playback service into the fragment's playState and a
 * matching control update. The state is stored before the view check, so ProgressHandler and the
 * controls get the latest state even when it arrived while the views were gone.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ls.iris.common.audio.MediaPlaybackServiceBase;
import com.ls.iris.common.audio.PlaybackState;

/**
 * Follows the playback service's state broadcasts: the fragment keeps the state and its controls
 * follow it.
 */
final class StateReceiver extends BroadcastReceiver {

    private final PlayerFragment fragment;

    StateReceiver(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PlaybackState state = (PlaybackState) intent.getSerializableExtra(MediaPlaybackServiceBase.EXTRA_PLAYBACK_STATE);
        // A broadcast without a state extra is ignored.
        if (state == null) {
            return;
        }
        fragment.playState = state;
        // The controls exist only while the fragment has its views
        if (fragment.getView() == null) {
            return;
        }
        switch (state) {
            case IDLE:
                // IDLE and STOPPED end the progress ticks at once; ProgressHandler only
                // reschedules while the state is STARTED.
                fragment.progressHandler.stopUpdates();
                fragment.resetControls();
                break;
            case PREPARING:
                fragment.resetToLoading();
                break;
            case PREPARED:
                fragment.onPlaybackPrepared();
                break;
            case STARTED:
                fragment.onPlaybackReady();
                break;
            case PAUSED:
                fragment.onPlaybackPaused();
                break;
            case STOPPED:
                fragment.progressHandler.stopUpdates();
                fragment.onPlaybackStopped();
                break;
        }
    }
}
