/*
 * Builds every notification on one low-importance channel. While recording or paused the
 * notifications are ongoing, with buttons that send commands to SoundProcessingService. An idle
 * notification opens RecordActivity, and an ongoing playback notification shows text and an icon
 * chosen by the caller. Each goes through builder(), which supplies the channel, the app name as
 * title, the text and the tap intent.
 */
package com.ls.iris.apps.recorder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.engines.soundprocessing.SoundProcessingServiceBase;

/**
 * The notifications of the recorder and the player.
 */
public final class NotificationHelper {

    /**
     * The single channel id shared by every notification built here.
     */
    private static final String CHANNEL_ID = "recorder";

    private NotificationHelper() {
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(Context context, int textId, int iconId, PendingIntent contentIntent) {
        final Notification.Builder builder;
        // Channels exist from API 26, and the channel is created before each use; creating an
        // existing channel again does not change its importance. Older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(iconId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId))
                .setContentIntent(contentIntent);
    }

    /**
     * A button sending a command to the recording service, counted under source.
     */
    @SuppressWarnings("deprecation")
    private static void addCommand(Notification.Builder builder, Context context, int titleId, String action, String source) {
        final Intent intent = SoundProcessingService.intentWithSource(context, action, source);
        // The request code is the action's hash, so pause, stop and start each get their own
        // PendingIntent, while the stop buttons of the recording and paused notifications share
        // one. FLAG_UPDATE_CURRENT lets the newest source replace the older extras, and
        // FLAG_IMMUTABLE keeps the intent from being changed when it is sent.
        builder.addAction(R.drawable.ic_stat_icon, context.getString(titleId),
                PendingIntent.getService(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @SuppressWarnings("deprecation")
    public static Notification recordingNotification(Context context, PendingIntent contentIntent, String source) {
        final Notification.Builder builder = builder(context, R.string.Recording_in_progress, R.drawable.ic_stat_icon, contentIntent)
                .setOngoing(true);
        // The LED blinks while recording unless the settings turned it off
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_pref_notification_led), true)) {
            // 500 ms on and 500 ms off; the preference counts as on when it was never set.
            builder.setLights(Color.RED, 500, 500);
        }
        addCommand(builder, context, R.string.pause, SoundProcessingServiceBase.ACTION_PAUSE, source);
        addCommand(builder, context, R.string.stop, SoundProcessingServiceBase.ACTION_STOP, source);
        return builder.build();
    }

    public static Notification pausedRecordingNotification(Context context, PendingIntent contentIntent, String source) {
        final Notification.Builder builder = builder(context, R.string.Recording_is_paused, R.drawable.ic_stat_icon, contentIntent)
                .setOngoing(true);
        // Resume is sent as ACTION_START.
        addCommand(builder, context, R.string.resume, SoundProcessingServiceBase.ACTION_START, source);
        addCommand(builder, context, R.string.stop, SoundProcessingServiceBase.ACTION_STOP, source);
        return builder.build();
    }

    /**
     * Shown once a take is saved; it opens the recorder.
     */
    public static Notification idleNotification(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT, so each idle notification reuses the same
        // PendingIntent.
        final PendingIntent recorder = PendingIntent.getActivity(context, 0, new Intent(context, RecordActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification when it is tapped.
        return builder(context, R.string.Ready_to_record, R.drawable.ic_stat_icon, recorder)
                .setAutoCancel(true)
                .build();
    }

    public static Notification playbackNotification(Context context, int textId, int iconId, PendingIntent contentIntent) {
        // Ongoing, so the user cannot swipe it away while playback lasts.
        return builder(context, textId, iconId, contentIntent)
                .setOngoing(true)
                .build();
    }
}
