/*
 * Delivers one engine state to a StateListener's onStateChanged when the handler runs it.
 */
package com.ls.iris.engines.soundprocessing;

final class StateChangeTask implements Runnable
{
	private final StateListener listener;
	private final EngineState state;

	StateChangeTask(StateListener listener, EngineState state)
	{
		this.listener = listener;
		this.state = state;
	}

	@Override
	public void run()
	{
		listener.onStateChanged(state);
	}
}
