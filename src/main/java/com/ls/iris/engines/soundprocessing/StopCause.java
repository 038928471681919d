package com.ls.iris.engines.soundprocessing;

/**
 * Why a take or the engine stopped.
 */
public enum StopCause
{
	USER,
	DISK_RUNNING_OUT,
	MICROPHONE_LOCKED,
	AUDIOFOCUS_REQUEST_FAILED
}
