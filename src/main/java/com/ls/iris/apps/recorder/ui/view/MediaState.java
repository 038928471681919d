package com.ls.iris.apps.recorder.ui.view;

/**
 * Enumeration specifying the states of the media:
 * <ul>
 *  <li>{@link #INITIAL}
 *  <li>{@link #RUNNING}
 *  <li>{@link #PAUSED}
 * </ul>
 */
public enum MediaState {
    /**
     * MediaButton.updateState handles exactly these three. Any other constant throws there.
     */
    INITIAL,
    RUNNING,
    PAUSED
}
