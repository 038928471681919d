/*
 * Waits for a layout pass that gives the view a non-zero width, removes itself, then asks
 * PlayerFragment to load the waveform.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

/**
 * Builds the waveform once the view has its width, then stops listening.
 */
final class LayoutChangeListener implements View.OnLayoutChangeListener {

    private final PlayerFragment fragment;

    LayoutChangeListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layouts with zero width are skipped and the listener stays registered.
        if (v.getWidth() > 0) {
            v.removeOnLayoutChangeListener(this);
            // A fragment without an activity skips the load.
            if (fragment.getActivity() != null) {
                fragment.loadWaveformAsync();
            }
        }
    }
}
