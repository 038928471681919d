package com.ls.iris.engines.soundprocessing;

/** Different recording mode states. */
public enum RecordingMode
{
	/**
	 * No recording in progress; RecorderThread sets this mode when it finishes.
	 */
	IDLE,
	RECORDING, // recording active
	PAUSED // recording paused
}
