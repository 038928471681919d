package com.ls.iris.apps.recorder.sync;

import com.parse.ParseException;
import com.parse.SendCallback;

import java.lang.ref.WeakReference;

/**
 * Tells the manager that the send ended, which removes the notification once it has been sent
 * successfully.
 */
final class NotificationSendCallback extends SendCallback {

    /**
     * Weak so a pending background send does not keep the manager alive. If the manager is gone or
     * the send failed, the entry stays stored and is tried again by a later rescheduleAll().
     */
    private final WeakReference<ParseNotificationManager> managerRef;
    private final String notificationId;

    NotificationSendCallback(ParseNotificationManager manager, String notificationId) {
        this.managerRef = new WeakReference<ParseNotificationManager>(manager);
        this.notificationId = notificationId;
    }

    @Override
    public void done(ParseException e) {
        final ParseNotificationManager manager = managerRef.get();
        if (manager != null) {
            manager.sendDone(notificationId, e == null);
        }
    }
}
