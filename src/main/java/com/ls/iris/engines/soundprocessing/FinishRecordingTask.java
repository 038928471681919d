/*
 * Hands a finished recording back to the service. It is posted to the service handler and passes
 * the file, factory, tags and autoSave flag to onRecordingFinished when it runs.
 */
package com.ls.iris.engines.soundprocessing;

import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import java.lang.ref.WeakReference;

final class FinishRecordingTask implements Runnable
{
	/**
	 * Weak, so a queued task does not keep the service alive; if the service was collected, run
	 * does nothing.
	 */
	private final WeakReference<SoundProcessingServiceBase> serviceRef;
	private final RecordingFile recordingFile;
	private final RecorderFactory factory;
	private final TagsCollection2 tags;
	private final boolean autoSave;

	FinishRecordingTask(SoundProcessingServiceBase service, RecordingFile recordingFile, RecorderFactory factory, TagsCollection2 tags, boolean autoSave)
	{
		this.serviceRef = new WeakReference<>(service);
		this.recordingFile = recordingFile;
		this.factory = factory;
		this.tags = tags;
		this.autoSave = autoSave;
	}

	@Override
	public void run()
	{
		final SoundProcessingServiceBase service = serviceRef.get();
		if (null != service)
		{
			service.onRecordingFinished(recordingFile, factory, tags, autoSave);
		}
	}
}
