/*
 * Passes the position of a tap on the waveform unchanged to the fragment's onSeekRequested, which
 * decides what seeking does.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.view.WaveformView;

/**
 * A tap on the waveform seeks there.
 */
final class SeekListener implements WaveformView.OnSeekListener {

    private final PlayerFragment fragment;

    SeekListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSeek(int position) {
        fragment.onSeekRequested(position);
    }
}
