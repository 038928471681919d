/*
 * Bundles the arguments of one ServiceCallback.startRecording call into a Runnable, so the call
 * can be posted and run later on the handler's thread. Unlike the service in FinishRecordingTask,
 * the callback is held by a strong reference.
 */
package com.ls.iris.engines.soundprocessing;

import android.os.Bundle;

import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;

final class StartRecordingTask implements Runnable
{
	private final ServiceCallback callback;
	private final RecordingMode mode;
	private final StopCause stopCause;
	private final RecordingFile recording;
	private final long timestamp;
	private final Bundle extras;

	StartRecordingTask(ServiceCallback callback, RecordingMode mode, StopCause stopCause, RecordingFile recording, Bundle extras, long timestamp)
	{
		this.callback = callback;
		this.mode = mode;
		this.stopCause = stopCause;
		this.recording = recording;
		this.extras = extras;
		this.timestamp = timestamp;
	}

	@Override
	public void run()
	{
		callback.startRecording(mode, stopCause, recording, extras, timestamp);
	}
}
