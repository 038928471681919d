package com.ls.iris.apps.recorder.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ls.iris.common.util.Logger;

/**
 * Enabled only while sync is limited to the charger (SyncSettings.setOnChargerOnly). Plugging the
 * device in asks for the sync that the charger-only setting held back; SyncUtils still checks every
 * sync condition.
 */
public final class ChargerStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            final boolean requested = SyncUtils.requestSync(context);
            Logger.debug("ChargerStateReceiver", "Power connected, sync requested: " + requested);
        }
    }
}
