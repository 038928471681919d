package com.ls.iris.apps.recorder.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ls.iris.common.util.Logger;

/**
 * Enabled only while sync is on (SyncSettings.setSyncEnabled). A connectivity change resends the
 * notices kept for later and asks for a sync; SyncUtils drops the request unless the network,
 * Wi-Fi and charger conditions allow it.
 */
public final class ConnectivityStateReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Notices that could not be sent offline get another try.
            ParseNotificationManager.getInstance(context).rescheduleAll();
            final boolean requested = SyncUtils.requestSync(context);
            Logger.debug("ConnectivityStateReceiver", "Connectivity changed, sync requested: " + requested);
        }
    }
}
