package com.ls.iris.engines.soundprocessing;

/**
 * When captured audio goes to the encoder: always, only while recording, or only while looping
 * (otherwise the encoder is advanced by silence).
 */
public enum DispatchMode
{
	ALWAYS,
	RECORDING_ONLY,
	PLAYBACK_ONLY
}
