package com.ls.iris.apps.recorder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stops the take when storage is about to be removed, so the file is closed while it still can be.
 */
final class RecordingReceiver extends BroadcastReceiver {

    final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);

    private final SoundProcessingService service;

    RecordingReceiver(SoundProcessingService service) {
        this.service = service;
        filter.addDataScheme("file");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.stopRecording();
    }
}
