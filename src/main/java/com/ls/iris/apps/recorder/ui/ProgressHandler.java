package com.ls.iris.apps.recorder.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.audio.PlaybackBinder;
import com.ls.iris.common.audio.PlaybackState;

import java.util.concurrent.TimeUnit;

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

    /**
     * The seek buttons are hidden within this distance of either end, as the fragment does.
     */
    private static final int NAV_MARGIN_MILLIS = 5000;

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
        View root = fragment.getView();
        if (player == null || root == null) {
            return;
        }

        int position = player.getPosition();
        if (fragment.ready) {
            fragment.playButton.setTime(TimeUnit.MILLISECONDS.toSeconds(position));
            fragment.waveformView.setValueAnimated(position);
        }
        updateNavButtons(root, position);

        if (fragment.playState == PlaybackState.STARTED) {
            sendEmptyMessageDelayed(MSG_UPDATE, INTERVAL_MILLIS);
        }
    }

    private void updateNavButtons(View root, int position) {
        View forward = root.findViewById(R.id.fragment_player_imagebutton_forward);
        View rewind = root.findViewById(R.id.fragment_player_imagebutton_rewind);
        forward.setVisibility(fragment.duration - position <= NAV_MARGIN_MILLIS ? View.INVISIBLE : View.VISIBLE);
        rewind.setVisibility(position < NAV_MARGIN_MILLIS ? View.INVISIBLE : View.VISIBLE);
    }
}
