/*
 * Parses the JSON payload string carried by a Parse push broadcast and hands it, with the context,
 * to SyncNotifications.handleSyncPush; a broadcast without a payload is ignored.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ls.iris.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the sync pushes that Parse delivers, with their JSON data, and applies them.
 */
public final class SyncPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String data = intent.getStringExtra("com.parse.Data");
        if (data == null) {
            return;
        }
        try {
            SyncNotifications.handleSyncPush(context, new JSONObject(data));
        } catch (JSONException e) {
            // A payload that is not a JSON object is only logged, raw text included, and nothing
            // is applied.
            Logger.warn("SyncPushHandler", "Malformed sync push: " + data + " " + e);
        }
    }
}
