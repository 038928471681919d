package com.ls.iris.engines.soundprocessing.recorder;

import android.media.AudioFormat;
import android.os.Bundle;

import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.SoundProcessingServiceBase;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;

import java.io.IOException;

/**
 * Writes a take's PCM into a file of one format. The order is open, write any number of times,
 * close; close may also be called after a failed open and releases whatever was acquired.
 */
public abstract class AudioFileWriter
{
	/**
	 * AAC bit rate used when the format bundle names none.
	 */
	static final int DEFAULT_BIT_RATE = 64000;

	final RecordingFile file;
	final int sampleRate;
	final int channels;
	final int bytesPerSample;

	AudioFileWriter(RecordingFile file, SoundConfig config)
	{
		this.file = file;
		sampleRate = config.getSampleRate();
		channels = config.getChannelCount();
		bytesPerSample = config.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
	}

	/**
	 * The PCM format is the service's sound config; the AAC bit rate is the format bundle's
	 * FORMAT_BIT_RATE (DEFAULT_BIT_RATE when the bundle is null or has none).
	 */
	public static AudioFileWriter create(SoundProcessingServiceBase service, RecordingFile file, RecorderFactory factory, Bundle format)
	{
		final SoundConfig config = service.getSoundConfig();
		switch (factory)
		{
			case AAC:
				final int bitRate = null == format ? 0 : format.getInt(SoundProcessingServiceBase.FORMAT_BIT_RATE);
				return new AacFileWriter(file, config, bitRate > 0 ? bitRate : DEFAULT_BIT_RATE);
			case WAV:
				return new WavFileWriter(file, config);
			default:
				throw new IllegalArgumentException("No writer for " + factory);
		}
	}

	public abstract void open() throws IOException;

	/**
	 * Appends the whole array.
	 */
	public abstract void write(byte[] pcm) throws IOException;

	public abstract void close() throws IOException;
}
