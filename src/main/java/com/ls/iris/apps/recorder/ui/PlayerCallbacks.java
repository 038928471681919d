package com.ls.iris.apps.recorder.ui;

/**
 * Implemented by the activity that hosts PlayerFragment.
 */
public interface PlayerCallbacks {

    /**
     * The recording's title, once its row is read.
     */
    void onTitleLoaded(String title);
}
