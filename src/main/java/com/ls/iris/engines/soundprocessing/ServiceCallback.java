/*
 * Client callbacks; the answer from shouldStart becomes the autoSave flag when a recording
 * finishes.
 */
package com.ls.iris.engines.soundprocessing;

import android.os.Bundle;

import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;

/** Callbacks from the sound processing service. */
public interface ServiceCallback
{
	void startRecording(RecordingMode recordingMode, StopCause stopCause, RecordingFile file, Bundle extras, long timestamp);
	boolean shouldStart();
	void onReplayProgress(int progressPercent, long secondsRemaining);
}
