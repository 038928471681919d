/*
 * Builds one sync adapter per process on the first service creation, and returns that adapter's
 * binder to every bind.
 */
package com.ls.iris.apps.recorder.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync adapter to Android's sync manager.
 */
public final class DriveSyncService extends Service {

    private static DriveSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The class lock and the null check keep the static adapter to a single instance.
        synchronized (DriveSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new DriveSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
