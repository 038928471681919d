package com.ls.iris.engines.soundprocessing.recorder.output;

import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;

import java.io.File;

/**
 * A finished take, as it is handed over to be saved.
 */
public final class RecordedAudioFile extends File
{
	private static final long serialVersionUID = 1L;

	/**
	 * What is known of the take's audio.
	 */
	public static final class RecordingData
	{
		/**
		 * In milliseconds.
		 */
		public final long duration;
		public final String mimeType;

		RecordingData(long duration, String mimeType)
		{
			this.duration = duration;
			this.mimeType = mimeType;
		}
	}

	private final RecordingData recordingData;

	public RecordedAudioFile(RecordingFile file, RecorderFactory factory)
	{
		super(file.getAbsolutePath());
		recordingData = new RecordingData(file.getDuration(), factory.mimeType);
	}

	public RecordingData getRecordingData()
	{
		return recordingData;
	}
}
