package com.ls.iris.engines.soundprocessing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ls.iris.common.Environment;
import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;
import com.ls.iris.engines.soundprocessing.recorder.output.RecordedAudioFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.util.ReplayBuffer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The recording service: takes the commands that arrive as intents, runs the audio engine
 * (AudioProcessingThread) and the file writer (RecorderThread), and reports through the hooks
 * that the app's service overrides. Screens bind to it and register their callbacks.
 */
public abstract class SoundProcessingServiceBase extends Service
{
	public static final String TAG = "SoundProcessingService";

	public static final String ACTION_START = "com.ls.iris.engines.soundprocessing.ACTION_START";
	public static final String ACTION_PAUSE = "com.ls.iris.engines.soundprocessing.ACTION_PAUSE";
	public static final String ACTION_STOP = "com.ls.iris.engines.soundprocessing.ACTION_STOP";
	public static final String ACTION_CANCEL = "com.ls.iris.engines.soundprocessing.ACTION_CANCEL";
	public static final String ACTION_ADD_TAG = "com.ls.iris.engines.soundprocessing.ACTION_ADD_TAG";

	public static final String EXTRA_RECORDING_FORMAT = "extra.recording.format";
	public static final String EXTRA_STATISTICS_SOURCE = "extra.statistics.source";
	public static final String EXTRA_TAG_NAME = "extra.tag.name";

	/**
	 * Keys of the recording format bundle carried by "extra.recording.format".
	 */
	public static final String FORMAT_NAME = "format.name";
	public static final String FORMAT_SAMPLE_RATE = "format.sample_rate";
	public static final String FORMAT_BIT_RATE = "format.bit_rate";

	/**
	 * Handed to bound screens.
	 */
	public final class LocalBinder extends Binder
	{
		public SoundProcessingServiceBase getService()
		{
			return SoundProcessingServiceBase.this;
		}
	}

	volatile boolean running;
	volatile boolean looping;
	volatile EngineState state = EngineState.UNINITIALIZED;
	volatile RecordingMode recordingMode = RecordingMode.IDLE;
	/**
	 * True while the stop hooks run, which the finish task waits for.
	 */
	private volatile boolean stopping;
	DispatchMode dispatchMode = DispatchMode.RECORDING_ONLY;
	/**
	 * Encoded chunks have no consumer in this app, so encoding stays off.
	 */
	boolean encodingEnabled;
	volatile boolean equalizerDirty;
	volatile boolean volumeDirty;
	volatile float gain;
	volatile float balance;
	int maxReplaySeconds = 60;
	ReplayBuffer replayBuffer;
	ReplayProgressTask replayProgressTask;
	final Object listenerLock = new Object();
	WeakReference<StateListener> listenerRef;
	final Object callbackLock = new Object();
	WeakReference<ServiceCallback> callbackRef;
	ServiceCallback serviceCallback;
	private WeakReference<TagListener> tagListenerRef;
	RecorderThread dataListener;
	Handler handler;
	volatile StopCause stopCause = StopCause.USER;
	volatile boolean cancelled;
	AudioManager audioManager;
	AudioManager.OnAudioFocusChangeListener focusListener;
	SoundConfig soundConfig;

	final Runnable stopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			stopRecording();
		}
	};

	private final IBinder binder = new LocalBinder();
	private AudioProcessingThread engineThread;
	private RecordingFile targetFile;
	private RecorderFactory recorderFactory;
	private Bundle recordingFormat;
	private Bundle recordingExtras;
	private PendingIntent contentIntent;
	/**
	 * Seconds written to the take so far, from the recorder's progress messages.
	 */
	private volatile int recordedSeconds;

	// ================================ hooks ================================

	protected abstract String getDefaultTagName(int tagNumber);

	protected abstract void onStorageReadOnly();

	protected abstract void onRecordingSaved(RecordedAudioFile recording, RecorderFactory usedRecorderFactory, TagsCollection2 tagsCollection, boolean silent);

	protected abstract void onTagAdded(Tag tag);

	protected abstract void logStatisticsSource(String source);

	protected abstract boolean canAddTag(TagsCollection2 tagsCollection);

	protected abstract PendingIntent createContentIntent();

	protected abstract void onTagLimitReached();

	/**
	 * A format with one %d, the number of the recording.
	 */
	protected abstract String getRecordingTitleFormat();

	protected void onRecordingStarted()
	{
	}

	protected void onRecordingPaused()
	{
	}

	protected void onRecordingStopped()
	{
	}

	protected void onRecordingFinished()
	{
	}

	// ================================ state ================================

	public final SoundConfig getSoundConfig()
	{
		return soundConfig;
	}

	public final Bundle getRecordingFormat()
	{
		return recordingFormat;
	}

	/**
	 * The extras of the intent that started the take: title, category and starred.
	 */
	public final Bundle getRecordingExtras()
	{
		return recordingExtras;
	}

	public final RecordingMode getRecordingState()
	{
		return recordingMode;
	}

	public final EngineState getState()
	{
		return state;
	}

	public final PendingIntent getContentIntent()
	{
		if (contentIntent == null)
		{
			contentIntent = createContentIntent();
		}
		return contentIntent;
	}

	public final void setServiceCallback(ServiceCallback callback)
	{
		synchronized (callbackLock)
		{
			serviceCallback = callback;
			callbackRef = callback == null ? null : new WeakReference<ServiceCallback>(callback);
		}
		// A screen that binds during a take learns where it stands.
		if (callback != null && recordingMode != RecordingMode.IDLE)
		{
			handler.post(new StartRecordingTask(callback, recordingMode, stopCause, targetFile, recordingExtras, startTimestamp()));
		}
	}

	public final void setStateListener(StateListener listener)
	{
		synchronized (listenerLock)
		{
			listenerRef = listener == null ? null : new WeakReference<StateListener>(listener);
		}
	}

	public final void setTagListener(TagListener listener)
	{
		tagListenerRef = listener == null ? null : new WeakReference<TagListener>(listener);
	}

	/**
	 * The elapsedRealtime at which the take would have begun, had it never paused.
	 */
	private long startTimestamp()
	{
		return SystemClock.elapsedRealtime() - recordedSeconds * 1000L;
	}

	void setState(EngineState state)
	{
		this.state = state;
		final RecorderThread recorder = dataListener;
		if (recorder != null)
		{
			recorder.setState(state);
		}
		synchronized (listenerLock)
		{
			final StateListener listener = listenerRef == null ? null : listenerRef.get();
			if (listener != null)
			{
				handler.post(new StateChangeTask(listener, state));
			}
		}
	}

	boolean isRecordingMode(RecordingMode mode)
	{
		return recordingMode == mode;
	}

	/**
	 * Runs the hook of the new mode and tells the bound screen.
	 */
	void setRecordingMode(RecordingMode mode, RecordingFile file)
	{
		switch (mode)
		{
			case RECORDING:
				recordingMode = mode;
				onRecordingStarted();
				break;
			case PAUSED:
				recordingMode = mode;
				onRecordingPaused();
				break;
			default:
				// The stop hooks see the mode IDLE; the finish task waits until they have run.
				stopping = true;
				recordingMode = mode;
				onRecordingStopped();
				stopping = false;
				final TagListener tagListener = tagListenerRef == null ? null : tagListenerRef.get();
				if (tagListener != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							tagListener.onStopped();
						}
					});
				}
				// A discarded take has no finish task to stop the service.
				if (cancelled || stopCause == StopCause.MICROPHONE_LOCKED)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							stopSelfIfIdle();
						}
					});
				}
				break;
		}
		synchronized (callbackLock)
		{
			if (serviceCallback != null)
			{
				handler.post(new StartRecordingTask(serviceCallback, mode, stopCause, file, recordingExtras, startTimestamp()));
			}
		}
	}

	boolean shouldStart()
	{
		synchronized (callbackLock)
		{
			final ServiceCallback callback = callbackRef == null ? null : callbackRef.get();
			return callback != null && callback.shouldStart();
		}
	}

	boolean hasEqualizer()
	{
		return soundConfig.getEqualizerSettings() != null;
	}

	String createTagTitle(int tagNumber)
	{
		return getDefaultTagName(tagNumber);
	}

	/**
	 * The engine is up: the take that was asked for starts writing.
	 */
	void notifyStarted()
	{
		if (running && dataListener == null)
		{
			dataListener = new RecorderThread(this, targetFile, recorderFactory);
			dataListener.start();
		}
	}

	/**
	 * The engine could not start (no audio focus): the take is given up.
	 */
	void finishThread()
	{
		running = false;
		engineThread = null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				stopSelfIfIdle();
			}
		});
	}

	void onPlaybackFinished()
	{
		engineThread = null;
	}

	void onRecordingError()
	{
		Logger.warn(TAG, "Recording failed: " + targetFile);
	}

	/**
	 * Runs on the handler: the kept take is saved, once the recorder has gone back to IDLE and its
	 * stop hooks have run.
	 */
	void onRecordingFinished(RecordingFile file, RecorderFactory factory, TagsCollection2 tags, boolean autoSave)
	{
		if (recordingMode != RecordingMode.IDLE || stopping)
		{
			handler.post(new FinishRecordingTask(this, file, factory, tags, autoSave));
			return;
		}
		onRecordingSaved(new RecordedAudioFile(file, factory), factory, tags, autoSave);
		onRecordingFinished();
		stopSelfIfIdle();
	}

	boolean isRecordingActive()
	{
		return recordingMode == RecordingMode.RECORDING;
	}

	void pauseForFocusLoss()
	{
		pauseRecording();
	}

	boolean canResume()
	{
		return recordingMode == RecordingMode.PAUSED && dataListener != null;
	}

	void resumeAfterFocus()
	{
		dataListener.startRecording();
	}

	/**
	 * Starts the engine again when it is wanted but not running.
	 */
	boolean startEngine()
	{
		if (engineThread != null || !(running || looping))
		{
			return false;
		}
		engineThread = new AudioProcessingThread(this, soundConfig);
		engineThread.start();
		return true;
	}

	private void stopSelfIfIdle()
	{
		if (recordingMode == RecordingMode.IDLE && !running && !looping)
		{
			stopSelf();
		}
	}

	// ================================ commands ================================

	/**
	 * The first free name "<title format with n>.<extension>" in the recording volume's folder.
	 */
	private RecordingFile createTargetFile(File folder, RecorderFactory factory)
	{
		for (int number = 1; ; number++)
		{
			final String title = String.format(Locale.getDefault(), getRecordingTitleFormat(), number);
			final RecordingFile file = new RecordingFile(new File(folder, title + "." + factory.extension).getPath());
			if (!file.exists() && !new File(file.getPath() + ".rec").exists())
			{
				return file;
			}
		}
	}

	private void startRecording(Intent intent)
	{
		if (recordingMode == RecordingMode.PAUSED)
		{
			dataListener.startRecording();
			return;
		}
		if (running)
		{
			return;
		}
		final File folder = Environment.getRecordingVolume(this).getRecordingsDir();
		if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(android.os.Environment.getExternalStorageState(folder))
			|| !(folder.isDirectory() || folder.mkdirs()))
		{
			onStorageReadOnly();
			stopSelfIfIdle();
			return;
		}

		recordingFormat = intent.getBundleExtra(EXTRA_RECORDING_FORMAT);
		recordingExtras = intent.getExtras();
		recorderFactory = RecorderFactory.forName(recordingFormat.getString(FORMAT_NAME));
		soundConfig = new SoundConfig(recordingFormat.getInt(FORMAT_SAMPLE_RATE));
		targetFile = createTargetFile(folder, recorderFactory);
		recordedSeconds = 0;
		stopCause = StopCause.USER;
		cancelled = false;
		dataListener = null;
		running = true;
		startEngine();
	}

	private void pauseRecording()
	{
		if (dataListener != null && recordingMode == RecordingMode.RECORDING)
		{
			dataListener.pauseRecording();
		}
	}

	/**
	 * Ends the take; it is kept unless it was cancelled or the microphone was locked.
	 */
	public final void stopRecording()
	{
		if (dataListener != null)
		{
			dataListener.stopRecording();
		}
		else
		{
			running = false;
		}
	}

	private void addTag(String name)
	{
		final RecorderThread recorder = dataListener;
		if (recorder == null || recordingMode == RecordingMode.IDLE)
		{
			return;
		}
		if (!canAddTag(recorder.tags))
		{
			onTagLimitReached();
			return;
		}
		final Tag tag = recorder.createTag();
		if (tag != null)
		{
			if (name != null)
			{
				tag.setLabel(name);
			}
			onTagAdded(tag);
			final TagListener tagListener = tagListenerRef == null ? null : tagListenerRef.get();
			if (tagListener != null)
			{
				tagListener.onTagAdded(tag);
			}
		}
	}

	// ================================ service ================================

	@Override
	public void onCreate()
	{
		super.onCreate();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		focusListener = new AudioFocusHandler(this);
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1:
						// An encoded chunk: nothing in this app consumes them, encoding stays off.
						break;
					case 2:
						recordedSeconds = msg.arg1;
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent == null ? null : intent.getAction();
		if (action != null)
		{
			final String source = intent.getStringExtra(EXTRA_STATISTICS_SOURCE);
			if (source != null)
			{
				logStatisticsSource(source);
			}
			if (ACTION_START.equals(action))
			{
				startRecording(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pauseRecording();
			}
			else if (ACTION_STOP.equals(action))
			{
				stopRecording();
			}
			else if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				stopRecording();
			}
			else if (ACTION_ADD_TAG.equals(action))
			{
				addTag(intent.getStringExtra(EXTRA_TAG_NAME));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		stopRecording();
		super.onDestroy();
	}
}
