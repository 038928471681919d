package com.ls.iris.engines.soundprocessing;

/** Interface that provides callbacks to report state changes. */
public interface StateListener
{
	void onStateChanged(EngineState state);
	/**
	 * percent is the consumed share of the replay buffer times 100.
	 */
	void onProgress(int percent);
}
