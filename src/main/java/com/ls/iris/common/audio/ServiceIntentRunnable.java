package com.ls.iris.common.audio;

import android.content.Intent;

/** Handles a play command of {@link MediaPlaybackServiceBase} on the service's background executor. */
final class ServiceIntentRunnable implements Runnable {

    final MediaPlaybackServiceBase service;

    /** The {@link MediaPlaybackServiceBase#ACTION_PLAY} intent. */
    private final Intent intent;

    ServiceIntentRunnable(final MediaPlaybackServiceBase service, final Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on the service's executor thread, where handlePlayIntent may block in prepare().
        service.handlePlayIntent(intent);
    }
}
