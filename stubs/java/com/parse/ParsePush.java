// Stand-in for Parse: a data push to the installations a query matches; this process's own installation gets it as a broadcast, the others in their backend inbox.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ParsePush {

    private ParseQuery<ParseInstallation> query;
    private JSONObject data;

    public ParsePush() {
    }

    /**
     * The query's constraints at send time decide the targets. Without a query the push goes to
     * every installation, as in the real library.
     */
    public synchronized void setQuery(ParseQuery<ParseInstallation> query) {
        this.query = query;
    }

    /**
     * Keeps a copy, so the caller may go on changing its object.
     */
    public synchronized void setData(JSONObject data) {
        try {
            this.data = data != null ? new JSONObject(data.toString()) : null;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Blocking send. Fails when Parse isn't initialized. Every saved installation row the query
     * matches gets the data: the row of this process's current installation (same object id) as a
     * broadcast on the main thread of Intent(data "action") with the extra "com.parse.Data" = the
     * JSON string and the app's package; any other row in its inbox in the backend.
     */
    public void send() throws ParseException {
        final ParseQuery<ParseInstallation> target;
        final JSONObject payload;
        synchronized (this) {
            target = query;
            payload = data;
        }
        Parse.checkInitForCall();
        if (payload == null) {
            throw new IllegalStateException("Cannot send a push without calling setData.");
        }
        final String json = payload.toString();
        final ParseQuery<ParseInstallation> installations = target != null ? target : ParseInstallation.getQuery();
        final List<String> installationIds =
                ParseBackend.get().find(installations.getClassName(), installations.getConstraints());
        final String currentId = ParseInstallation.currentObjectId();
        for (String installationId : installationIds) {
            if (installationId.equals(currentId)) {
                broadcast(payload.optString("action"), json);
            } else {
                ParseBackend.get().deliver(installationId, json);
            }
        }
    }

    /**
     * Sends on Parse's background thread and reports to the callback on the main thread: null on
     * success, else the failure.
     */
    public void sendInBackground(final SendCallback callback) {
        Parse.inBackground(this::send, callback == null ? null : callback::done);
    }

    private static void broadcast(String action, String json) {
        final Context context = Parse.getApplicationContext();
        final Intent intent = new Intent(action);
        intent.putExtra("com.parse.Data", json);
        intent.setPackage(context.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
