/*
 * Gives a bound client direct access to a MediaPlaybackServiceBase; each method forwards to the
 * service on the caller's thread and keeps no state of its own.
 */
package com.ls.iris.common.audio;

import android.net.Uri;
import android.os.Binder;

/** Delegates to {@link MediaPlaybackServiceBase} methods.  Very limited functionality. */
public final class PlaybackBinder extends Binder {

    final MediaPlaybackServiceBase service;

    public PlaybackBinder(final MediaPlaybackServiceBase service) {
        this.service = service;
    }

    /**
     * Reads 0 once the service is destroyed and its player released.
     */
    public int getPosition() {
        return service.getCurrentPosition();
    }

    public void seekTo(final int position) {
        service.seekTo(position);
    }

    public boolean isPlaying() {
        return service.isPlaying();
    }

    public Uri getDataSource() {
        return service.mediaUri;
    }
}
