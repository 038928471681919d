package com.ls.iris.engines.soundprocessing;

/** Enumeration of possible sound processing engine states. */
public enum EngineState
{
	/**
	 * Normal lifecycle order; LOOPING and REPLAYING both route audio to playback.
	 */
	UNINITIALIZED,
	INITIALIZING,
	INITIALIZED,
	LOOPING,
	REPLAYING
}
