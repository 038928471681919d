package com.ls.iris.apps.recorder.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.NetworkUtils;
import com.parse.ParseException;
import com.parse.ParsePush;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends Parse push notifications and keeps the ones that could not be sent so that they can be
 * sent again later.
 */
final class ParseNotificationManager {

    private static ParseNotificationManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Serialized requests of notifications which were not sent yet. Has no null values.
     */
    private final Set<String> scheduledNotifications;
    /**
     * Serialized requests whose background send has not completed yet.
     */
    private final Set<String> sendingNotifications = new HashSet<String>();

    /**
     * Gets the singleton instance.
     */
    static synchronized ParseNotificationManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity alive.
            instance = new ParseNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    private ParseNotificationManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ParseNotifications", Context.MODE_PRIVATE);
        // the set returned by SharedPreferences must not be modified, so work on a copy
        scheduledNotifications =
            new HashSet<String>(preferences.getStringSet("notifications", new HashSet<String>()));
        // Stored notifications get another try as soon as the manager is created.
        rescheduleAll();
    }

    /**
     * Assumes the notification request is correctly serialized.
     */
    private void scheduleNotification(String serializedNotification) {
        new NotificationRequest(serializedNotification)
            .build(context)
            .sendInBackground(new NotificationSendCallback(this, serializedNotification));
    }

    /**
     * Tries to send all stored notifications if the network is connected.
     */
    public synchronized void rescheduleAll() {
        // Offline this does nothing, and the set stays as it is until a later call.
        if (!NetworkUtils.isConnected(context)) {
            return;
        }
        // Each send runs in the background, and its callback removes the entry only after success,
        // so a failed one stays for the next call. A send still running is not started again.
        for (String notification : scheduledNotifications) {
            if (notification == null) {
                throw new RuntimeException("mScheduledNotifications should not contain null values");
            }
            if (sendingNotifications.add(notification)) {
                scheduleNotification(notification);
            }
        }
    }

    /**
     * Removes notification assuming that it's been sent
     *
     * @param notification already serialized notification request
     */
    synchronized void removeNotification(String notification) {
        // Persists only when something was actually removed; an unknown id is ignored.
        boolean removed = scheduledNotifications.remove(notification);
        if (removed) {
            // Writes a fresh copy so the stored set is never the instance that is still being
            // modified.
            preferences.edit()
                .putStringSet("notifications", new HashSet<String>(scheduledNotifications))
                .apply();
        }
    }

    /**
     * Ends the background send of the notification; a sent one is removed.
     */
    synchronized void sendDone(String notification, boolean sent) {
        sendingNotifications.remove(notification);
        if (sent) {
            removeNotification(notification);
        }
    }

    /**
     * Builds the notification of the request and tries to send it.
     * If it can't be sent, keeps it for another try.
     *
     * @return Whether notification got sent or not
     */
    public boolean sendNotification(NotificationRequest request) {
        // send() blocks on the network; call this from a worker thread. Returns false whenever the
        // request was kept for another try.
        final ParsePush notification = request.build(context);
        boolean sent = false;
        try {
            notification.send();
            sent = true;
        } catch (ParseException e) {
            Logger.debug("ParseNotificationManager", "send() failed: " + e);
            Logger.debug("ParseNotificationManager", "send() scheduled for future");
            keepNotification(request.getId());
        } catch (RuntimeException e) {
            // An interrupt arrives wrapped in a RuntimeException. Any other RuntimeException
            // propagates, and the request is not kept.
            if (e.getCause() instanceof InterruptedException) {
                Logger.debug("ParseNotificationManager", "send() Interrupted: " + e);
                Logger.debug("ParseNotificationManager", "send() scheduled for future");
                // if interrupted, also try to resend later
                keepNotification(request.getId());
            } else {
                throw e;
            }
        }
        return sent;
    }

    /**
     * Keeps the notification for another try, also after a restart of the app.
     */
    private synchronized void keepNotification(String notification) {
        if (scheduledNotifications.add(notification)) {
            preferences.edit()
                .putStringSet("notifications", new HashSet<String>(scheduledNotifications))
                .apply();
        }
    }
}
