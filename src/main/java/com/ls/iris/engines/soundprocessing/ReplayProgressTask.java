/*
 * Delivers one replay percentage to a StateListener's onProgress when the handler runs it.
 */
package com.ls.iris.engines.soundprocessing;

final class ReplayProgressTask implements Runnable
{
	private final StateListener listener;
	private final int progress;

	ReplayProgressTask(StateListener listener, int progress)
	{
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public void run()
	{
		listener.onProgress(progress);
	}
}
