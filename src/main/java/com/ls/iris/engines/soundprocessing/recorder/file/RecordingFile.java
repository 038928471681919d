package com.ls.iris.engines.soundprocessing.recorder.file;

import java.io.File;

/**
 * A file being recorded, with the duration written to it so far.
 */
public final class RecordingFile extends File
{
	private static final long serialVersionUID = 1L;

	private long duration;

	public RecordingFile(String path)
	{
		super(path);
	}

	/**
	 * In milliseconds.
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
