package com.ls.iris.engines.soundprocessing.encoder;

import android.media.AudioFormat;

import com.ls.iris.engines.soundprocessing.SoundConfig;

import java.util.Arrays;

/**
 * Cuts the captured PCM stream into chunks of a fixed duration and hands each whole chunk to the
 * listener. Each chunk is a new array, so a listener may keep it after the call.
 */
public class PcmEncoder
{
	/**
	 * Output formats; the chunks are the PCM as captured.
	 */
	public enum Mode
	{
		PCM_16BIT
	}

	private final int bytesPerSecond;
	/**
	 * Bytes of one sample frame (all channels); chunks hold whole frames.
	 */
	private final int frameSize;
	private Mode mode = Mode.PCM_16BIT;
	private BufferListener listener;
	private byte[] chunk;
	private int filled;
	private volatile boolean running;

	public PcmEncoder(SoundConfig config)
	{
		final int bytesPerSample = config.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
		frameSize = config.getChannelCount() * bytesPerSample;
		bytesPerSecond = config.getSampleRate() * frameSize;
	}

	public static Mode[] getSupportedModes()
	{
		return Mode.values();
	}

	public void setMode(Mode mode)
	{
		this.mode = mode;
	}

	/**
	 * Chunks last chunkMillis ms: bytes = sampleRate * channels * bytesPerSample * ms / 1000,
	 * rounded down to whole frames (at least one). For example, 20 ms of 44100 Hz mono 16-bit is
	 * 1764 bytes. A partial chunk is dropped.
	 */
	public void setListener(BufferListener listener, int chunkMillis)
	{
		long bytes = (long) bytesPerSecond * chunkMillis / 1000L;
		bytes -= bytes % frameSize;
		this.listener = listener;
		chunk = new byte[(int) Math.max(frameSize, bytes)];
		filled = 0;
	}

	/**
	 * Starting drops any partial chunk left from before.
	 */
	public void setRunning(boolean running)
	{
		if (running && !this.running)
		{
			filled = 0;
		}

		this.running = running;
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Appends pcm to the stream. It does nothing while stopped or without a listener.
	 */
	public void encode(byte[] pcm)
	{
		append(pcm, pcm.length);
	}

	/**
	 * Advances the stream by length bytes of silence, so chunk timing stays continuous.
	 */
	public void skip(int length)
	{
		append(null, length);
	}

	/**
	 * Copies from pcm, or zeros when pcm is null.
	 */
	private void append(byte[] pcm, int length)
	{
		if (!running || null == listener)
		{
			return;
		}

		int offset = 0;
		while (offset < length)
		{
			final int n = Math.min(length - offset, chunk.length - filled);
			if (null == pcm)
			{
				Arrays.fill(chunk, filled, filled + n, (byte) 0);
			}
			else
			{
				System.arraycopy(pcm, offset, chunk, filled, n);
			}

			filled += n;
			offset += n;
			if (filled == chunk.length)
			{
				final byte[] full = chunk;
				chunk = new byte[full.length];
				filled = 0;
				listener.onEncodedChunk(this, full, full.length);
			}
		}
	}
}
