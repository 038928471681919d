/*
 * Keeps the fragment's audioPlayer field in step with the binding: it is set on connect and
 * cleared when the service goes away, and ProgressHandler skips updates while it is null.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ls.iris.common.audio.PlaybackBinder;

/**
 * Hands the playback service's binder to the fragment while the binding lasts.
 */
final class PlaybackServiceConnection implements ServiceConnection {

    private final PlayerFragment fragment;

    PlaybackServiceConnection(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the bound service to return a PlaybackBinder.
        fragment.audioPlayer = (PlaybackBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fragment.audioPlayer = null;
    }
}
