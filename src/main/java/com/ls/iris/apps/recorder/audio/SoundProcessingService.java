/*
 * Adapts the shared sound-processing base service to this app: it supplies strings, tag limits and
 * the content intent, and reacts to recording lifecycle callbacks. Each state change broadcasts
 * the current recording state under a permission and then updates the notification with id 1. The
 * service is in the foreground while recording or paused, leaves it when stopped, and shows an
 * idle notification when finished. Saved recordings are handed to AudioManagementService with
 * title, category and star values taken from the recording extras. A receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.ls.iris.apps.recorder.audio;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.ServiceClasses;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.NotificationHelper;
import com.ls.iris.apps.recorder.utils.RecordingController;
import com.ls.iris.common.util.DbUtils;
import com.ls.iris.engines.soundprocessing.SoundProcessingServiceBase;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.output.RecordedAudioFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

public class SoundProcessingService extends SoundProcessingServiceBase {
	private RecordingReceiver recordingReceiver;
	private Toast tagAddedToast, tagLimitToast;

	/**
	 * Targets the class held in ServiceClasses rather than naming this class directly.
	 */
	public static Intent intentForService (Context context) {
		return new Intent(context, ServiceClasses.soundProcessingServiceClass);
	}

	public static Intent intentWithAction (Context context, String action) {
		Intent intent = intentForService(context);
		intent.setAction(action);
		// Every action intent carries the current recording format from RecordingController.
		intent.putExtra("extra.recording.format", RecordingController.recordingFormat(context));
		return intent;
	}

	public static Intent intentWithSource (Context context, String action, String source) {
		Intent intent = intentWithAction(context, action);
		intent.putExtra("extra.statistics.source", source);
		return intent;
	}

	@SuppressLint("InlinedApi")
	final void broadcastRecordingState () {
		Intent broadcastIntent = new Intent("com.ls.iris.apps.recorder.ACTION_RECORDING_STATE_CHANGED");
		// setFlags must come first: it overwrites all flags, while addFlags below keeps them.
		// A newer state broadcast replaces one still queued.
		broadcastIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) broadcastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		broadcastIntent.putExtra("extra.recording.state", getRecordingState());
		// Only receivers that hold this permission get the state broadcast.
		sendBroadcast(broadcastIntent, "com.ls.iris.apps.recorder.permission.RECEIVE_RECORDING_STATE");
	}

	@Override
	protected final String getDefaultTagName (int tagNumber) {
		return getString(R.string.tag_0_, tagNumber);
	}

	@Override
	protected void onStorageReadOnly() {
		Toast.makeText(getApplicationContext(), R.string.The_storage_is_mounted_as_read_only_, Toast.LENGTH_LONG).show();
	}

	@Override
	protected final void onRecordingSaved (RecordedAudioFile recording, RecorderFactory usedRecorderFactory, TagsCollection2 tagsCollection, boolean silent) {
		String title = Files.getNameWithoutExtension(recording.getAbsolutePath());
		// Defaults apply when no extras exist: the title comes from the file name, categoryId is -1
		// and the recording is unstarred. Each extra overrides its default only when present.
		long categoryId = -1;
		boolean isStarred = false;
		final Bundle extras = getRecordingExtras();
		if (extras != null) {
			categoryId = extras.getLong(RecordingController.EXTRA_CATEGORY, -1);
			isStarred = extras.getBoolean(RecordingController.EXTRA_IS_STARRED, false);
			// getString with a default keeps the file-name title when the extra is absent.
			title = extras.getString(RecordingController.EXTRA_TITLE, title);
		}
		AudioManagementService.saveRecording(this, recording, title, recording.getRecordingData(), categoryId, isStarred, tagsCollection);
		if (!silent) {
			Toast.makeText(this, getString(R.string.Recording_has_been_saved_as_s, title), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected final void onTagAdded (Tag tag) {
		if (tagAddedToast == null) {
			tagAddedToast = Toast.makeText(getApplicationContext(), R.string.tag_has_been_added, Toast.LENGTH_SHORT);
		}
		// Shows the toast only when it has no view or its view is not attached to a window, so
		// repeated tags don't stack toasts while one is on screen.
		if (tagAddedToast.getView() == null || tagAddedToast.getView().getWindowToken() == null) {
			tagAddedToast.show();
		}
	}

	@Override
	protected final void logStatisticsSource (String source) {
		ActionLogger.logEvent(source);
	}

	@Override
	protected final boolean canAddTag (TagsCollection2 tagsCollection) {
		// Without the tags feature unlocked, adding is allowed only while fewer than 3 tags exist,
		// so the free limit is 3 tags.
		return AppSettings.get(this).isFeatureUnlocked(PromoFeature.FEATURE_TAGS) || tagsCollection.size() < 3;
	}

	@Override
	protected final void onRecordingStarted () {
		super.onRecordingStarted();
		broadcastRecordingState();
		final Context appContext = DbUtils.requireNonNull(getApplicationContext());
		// Every notification here uses id 1, so each state's notification replaces the previous
		// one.
		startForeground(1, NotificationHelper.recordingNotification(appContext, getContentIntent(), "notification"));
	}

	@Override
	protected final void onRecordingPaused () {
		super.onRecordingPaused();
		broadcastRecordingState();
		final Context appContext = DbUtils.requireNonNull(getApplicationContext());
		startForeground(1, NotificationHelper.pausedRecordingNotification(appContext, getContentIntent(), "notification"));
	}

	@Override
	protected final void onRecordingStopped () {
		super.onRecordingStopped();
		broadcastRecordingState();
		// stopForeground(true) also removes the foreground notification.
		stopForeground(true);
	}

	@Override
	protected final void onRecordingFinished () {
		super.onRecordingFinished();
		broadcastRecordingState();
		final Context appContext = getApplicationContext();
		final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
		// Posts the idle notification with the same id 1 without making the service foreground.
		notificationManager.notify(1, NotificationHelper.idleNotification(appContext));
	}

	@Override
	protected final PendingIntent createContentIntent () {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for RecordActivity and
		// refreshes its extras.
		return PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), RecordActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected final void onTagLimitReached () {
		// The limit event is logged on every attempt, even when the toast is not shown again.
		ActionLogger.logTagLimitReached();
		if (tagLimitToast == null) {
			tagLimitToast = Toast.makeText(getApplicationContext(), R.string.Tag_limit_for_free_version_reached, Toast.LENGTH_SHORT);
		}
		if (tagLimitToast.getView() == null || tagLimitToast.getView().getWindowToken() == null) {
			tagLimitToast.show();
		}
	}

	@Override
	protected final String getRecordingTitleFormat () {
		return getString(R.string.recording_d);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		recordingReceiver = new RecordingReceiver(this);
		// Registered here and unregistered at the start of onDestroy, so the receiver lives
		// exactly as long as the service.
		registerReceiver(recordingReceiver, recordingReceiver.filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(recordingReceiver);
		super.onDestroy();
	}

}
