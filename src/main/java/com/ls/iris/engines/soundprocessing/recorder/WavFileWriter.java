package com.ls.iris.engines.soundprocessing.recorder;

import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RIFF/WAVE PCM file: a 44-byte header whose sizes are patched at close, then the samples as
 * captured (little-endian).
 */
final class WavFileWriter extends AudioFileWriter
{
	private static final int HEADER_SIZE = 44;
	/**
	 * The most data bytes the 32-bit RIFF size can describe.
	 */
	private static final long MAX_DATA_SIZE = 0xFFFFFFFFL - (HEADER_SIZE - 8);

	private RandomAccessFile out;
	private long dataSize;

	WavFileWriter(RecordingFile file, SoundConfig config)
	{
		super(file, config);
	}

	@Override
	public void open() throws IOException
	{
		out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		dataSize = 0;
		out.write(header());
	}

	@Override
	public void write(byte[] pcm) throws IOException
	{
		out.write(pcm);
		dataSize += pcm.length;
	}

	/**
	 * Patches the RIFF size (36 + data) at 4 and the data size at 40.
	 */
	@Override
	public void close() throws IOException
	{
		if (null == out)
		{
			return;
		}

		try
		{
			final long data = Math.min(dataSize, MAX_DATA_SIZE);
			final byte[] size = new byte[4];
			out.seek(4);
			putInt(size, 0, HEADER_SIZE - 8 + data);
			out.write(size);
			out.seek(40);
			putInt(size, 0, data);
			out.write(size);
		}
		finally
		{
			out.close();
			out = null;
		}
	}

	/**
	 * Sizes are 0 until close.
	 */
	private byte[] header()
	{
		final int blockAlign = channels * bytesPerSample;
		final byte[] h = new byte[HEADER_SIZE];
		putAscii(h, 0, "RIFF");
		putAscii(h, 8, "WAVE");
		putAscii(h, 12, "fmt ");
		putInt(h, 16, 16);
		putShort(h, 20, 1); // PCM
		putShort(h, 22, channels);
		putInt(h, 24, sampleRate);
		putInt(h, 28, (long) sampleRate * blockAlign);
		putShort(h, 32, blockAlign);
		putShort(h, 34, bytesPerSample * 8);
		putAscii(h, 36, "data");
		return h;
	}

	private static void putAscii(byte[] b, int offset, String s)
	{
		for (int i = 0; i < s.length(); ++i)
		{
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Little-endian, unsigned 32 bits.
	 */
	private static void putInt(byte[] b, int offset, long v)
	{
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
		b[offset + 2] = (byte) (v >> 16);
		b[offset + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int offset, int v)
	{
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
	}
}
