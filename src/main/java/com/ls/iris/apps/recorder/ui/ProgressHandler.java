package com.ls.iris.apps.recorder.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ls.iris.common.audio.PlaybackBinder;
import com.ls.iris.common.audio.PlaybackState;

/**
 * Shows the playhead of the bound player: the time on the play button, the waveform position and
 * the seek buttons. It ticks while playback runs; any other state gets one update per start.
 */
final class ProgressHandler extends Handler {

    private static final int MSG_UPDATE = 1;

    /**
     * A little longer than the waveform's glide to each new position, so one glide ends before
     * the next begins.
     */
    private static final long INTERVAL_MILLIS = 200;

    private final PlayerFragment fragment;

    ProgressHandler(PlayerFragment fragment) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    void startUpdates() {
        removeMessages(MSG_UPDATE);
        sendEmptyMessage(MSG_UPDATE);
    }

    void stopUpdates() {
        removeMessages(MSG_UPDATE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_UPDATE) {
            return;
        }
        PlaybackBinder player = fragment.audioPlayer;
        if (player == null || fragment.getView() == null) {
            return;
        }

        fragment.updateProgress(player.getPosition());

        if (fragment.playState == PlaybackState.STARTED) {
            sendEmptyMessageDelayed(MSG_UPDATE, INTERVAL_MILLIS);
        }
    }
}
