/*
 * Controls audio playback from other code by sending action intents to this service, and adds app
 * behaviour to the shared playback base class. Each static helper builds an intent with
 * createIntent and a fixed action string, adds extras for play and foreground start, and passes it
 * to startService. resendState instead sends a local broadcast. The overrides show a toast when
 * playback completes, build a state-dependent notification before entering the foreground, and
 * start and stop action logging with the service's lifecycle.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.NotificationHelper;
import com.ls.iris.common.audio.MediaPlaybackServiceBase;
import com.ls.iris.common.util.Logger;

import java.util.HashMap;

public final class MediaPlaybackService extends MediaPlaybackServiceBase {
	public static Intent createIntent (Context context, String action) {
		final Intent intent = new Intent(context, MediaPlaybackService.class);
		intent.setAction(action);
		return intent;
	}

	public static void pausePlayback(Context context) {
		final Intent intent = createIntent(context, "com.ls.iris.common.audio.ACTION_PAUSE");
		context.startService(intent);
	}

	public static void startForegroundPlayback (Context context, PendingIntent contentIntent) {
		final Intent startForegroundIntent = createIntent(context, "com.ls.iris.common.audio.ACTION_FOREGROUND_START");
		startForegroundIntent.putExtra("EXTRA_CONTENT_INTENT", contentIntent);
		context.startService(startForegroundIntent);
	}

	public static void play (Context context, Uri uri, HashMap<String, String> headers) {
		// -1 is passed as the start position when the caller gives none.
		play(context, uri, headers, -1);
	}

	public static void play (Context context, Uri uri, HashMap<String, String> headers, int timeMillis) {
		final Intent intent = createIntent(context, "com.ls.iris.common.audio.ACTION_PLAY");
		intent.putExtra("EXTRA_MEDIA_URI", uri);
		intent.putExtra("EXTRA_MEDIA_HEADERS", headers);
		intent.putExtra("EXTRA_START_POSITION", timeMillis);

		context.startService(intent);
	}

	public static void stopPlayback (Context context) {
		context.startService(createIntent(context, "com.ls.iris.common.audio.ACTION_STOP"));
	}

    public static void stopForegroundPlayback (Context context) {
        context.startService(createIntent(context, "com.ls.iris.common.audio.ACTION_FOREGROUND_STOP"));
    }

	public static void resendState(Context context) {
		// Not aimed at this class: the intent goes by action to receivers registered with
		// LocalBroadcastManager in this process.
		final Intent stateIntent = new Intent("com.ls.iris.common.audio.ACTION_RESEND_STATE");
		// setFlags replaces any flags already set.
		stateIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
	}

	@Override
    protected void onPlaybackComplete () {
        super.onPlaybackComplete();
        Toast.makeText(this, R.string.playback_completed, Toast.LENGTH_SHORT).show();
    }

	@Override
	protected void onStartForeground (Intent intent) {
		final PendingIntent contentIntent = intent.getParcelableExtra("EXTRA_CONTENT_INTENT");
		// A null content intent, whether the extra is absent or null was passed to
		// startForegroundPlayback, throws before any notification is built.
		if (contentIntent == null) throw new IllegalArgumentException("onActionForegroundStart() EXTRA_CONTENT_INTENT should " +
				"be set");

		final Notification notification;
		switch (getState()) {
			case STARTED:
				notification = NotificationHelper.playbackNotification(this, R.string.playing_, R.drawable.ic_logo, contentIntent);
				break;
			case PAUSED:
				notification = NotificationHelper.playbackNotification(this, R.string.playback_is_paused, R.drawable.ic_logo, contentIntent);
				break;
			// Any state other than STARTED or PAUSED logs a warning and returns without calling
			// startForeground.
			default:
				Logger.warn("MediaPlaybackService", "onActionForegroundStart(): can't start foreground on IDLE state");
				return;
		}
		// Notification id 1 is the same id SoundProcessingService uses for its foreground and idle
		// notifications.
		startForeground(1, notification);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        ActionLogger.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionLogger.stop(this);
    }
}
