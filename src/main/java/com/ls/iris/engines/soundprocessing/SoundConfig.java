package com.ls.iris.engines.soundprocessing;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * How the engine captures and plays sound: the microphone, mono, 16-bit PCM at one sample rate.
 * This app has no equalizer presets and no effect parameters.
 */
public final class SoundConfig
{
	private final int sampleRate;

	public SoundConfig(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getAudioSource()
	{
		return MediaRecorder.AudioSource.MIC;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getInputChannelConfig()
	{
		return AudioFormat.CHANNEL_IN_MONO;
	}

	public int getOutputChannelConfig()
	{
		return AudioFormat.CHANNEL_OUT_MONO;
	}

	public int getAudioFormat()
	{
		return AudioFormat.ENCODING_PCM_16BIT;
	}

	public int getChannelCount()
	{
		return 1;
	}

	public String getName()
	{
		return "Microphone mono " + sampleRate + " Hz";
	}

	/**
	 * Null: no equalizer is configured.
	 */
	public EqualizerSettings getEqualizerSettings()
	{
		return null;
	}

	/**
	 * The argument of ParameterizedEffects.setParameters; null: no effect is configured.
	 */
	public float[] getEffectsParameters()
	{
		return null;
	}

	/**
	 * Equalizer band levels in millibels, one per band.
	 */
	public static final class EqualizerSettings
	{
		private final short[] bandLevels;

		public EqualizerSettings(short[] bandLevels)
		{
			this.bandLevels = bandLevels;
		}

		public short[] getBandLevels()
		{
			return bandLevels;
		}
	}
}
