/*
 * Routes clicks on the player's views to PlayerFragment by view id. Rewind and forward compute a
 * target from the current position and clamp it to the recording.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.audio.PlaybackBinder;

/**
 * The player's buttons: play/pause/resume, add a tag, rewind and forward.
 */
final class ButtonClickListener implements View.OnClickListener {

    /**
     * How far rewind and forward jump.
     */
    private static final int STEP_MILLIS = 5000;

    private final PlayerFragment fragment;

    ButtonClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_player_mediabutton_play:
                // Only STARTED pauses and only PAUSED resumes; any other state starts playback
                // over.
                switch (fragment.playState) {
                    case STARTED:
                        fragment.pause();
                        break;
                    case PAUSED:
                        fragment.resume();
                        break;
                    default:
                        fragment.replay();
                        break;
                }
                break;
            case R.id.fragment_player_button_tag_add:
                fragment.onTagAddClicked(v);
                break;
            case R.id.fragment_player_imagebutton_rewind:
                // Clamped at zero: from 3000 ms, a rewind goes to 0, not -2000.
                fragment.onSeekRequested(Math.max(0, currentPosition() - STEP_MILLIS));
                break;
            case R.id.fragment_player_imagebutton_forward:
                // Clamped at the fragment's duration, so a forward near the end lands on the end.
                fragment.onSeekRequested(Math.min(fragment.duration, currentPosition() + STEP_MILLIS));
                break;
        }
    }

    private int currentPosition() {
        PlaybackBinder player = fragment.audioPlayer;
        // With no player bound, the waveform's value is used as the position, so seeking works
        // before playback starts.
        return player != null ? player.getPosition() : fragment.waveformView.getValue();
    }
}
