package com.ls.iris.common.audio;

/** Represents the current state of media playback. */
public enum PlaybackState {

    /** Not started, or the service is destroyed. */
    IDLE,

    /** Setting data source. */
    PREPARING,

    /** Initialized and ready to be started. */
    PREPARED,

    /** Undergoing playback. */
    STARTED,

    /** Playback paused. */
    PAUSED,

    /** Playback stopped or completed. */
    STOPPED

}
