package com.ls.iris.common.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ls.iris.common.util.Logger;

/**
 * Observes the audio focus change event and executes the appropriate actions, based
 * on https://developer.android.com/training/managing-audio/audio-focus.html
 *
 */
final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    final MediaPlaybackServiceBase service;

    boolean volumeDucked;

    /**
     * Marks pauses caused by focus loss, so that regaining focus resumes only those and not pauses
     * the user asked for.
     */
    boolean pausedForFocus;

    AudioFocusHandler(final MediaPlaybackServiceBase service) {
        this.service = service;
        volumeDucked = false;
        pausedForFocus = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (pausedForFocus) {
                    // Resumes from the current playhead, and focus is requested again.
                    service.resume();
                    pausedForFocus = false;
                }
                if (volumeDucked) {
                    MediaPlayer mediaPlayer = service.mediaPlayer;
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    volumeDucked = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                if (service.isPlaying()) {
                    pausedForFocus = true;
                    service.pausePlayer();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (service.isPlaying()) {
                    // Both loss kinds pause the player. Releasing the player is left to the
                    // service.
                    pausedForFocus = true;
                    service.pausePlayer();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (service.isPlaying()) duckVolume();
                break;

            default: {
                Logger.log(MediaPlaybackServiceBase.class.getSimpleName(), "Unhandled audio focus change event");
            }

        }
    }

    private void duckVolume() {
        MediaPlayer mediaPlayer = service.mediaPlayer;
        if (mediaPlayer != null) {
            // Playback continues at 30% volume on both channels until focus returns.
            mediaPlayer.setVolume(0.3f, 0.3f);
            volumeDucked = true;
        }
    }
}
