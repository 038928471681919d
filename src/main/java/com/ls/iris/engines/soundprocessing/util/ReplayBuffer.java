package com.ls.iris.engines.soundprocessing.util;

import java.util.Arrays;

/**
 * A ring of the most recent audio bytes, read oldest first. Not thread-safe: callers synchronize
 * on the instance.
 */
public class ReplayBuffer
{
	/**
	 * Memory cap of one replay buffer: 8 MiB.
	 */
	static final int MAX_BYTES = 8 * 1024 * 1024;

	private final byte[] data;
	/**
	 * Index of the oldest byte.
	 */
	private int head;
	private int size;

	/**
	 * The most whole seconds that fit MAX_BYTES; for example, 95 at 44100 Hz mono 16-bit.
	 */
	public static int maxDurationSeconds(int sampleRate, int channels, int bytesPerSample)
	{
		return MAX_BYTES / (sampleRate * channels * bytesPerSample);
	}

	public ReplayBuffer(int sampleRate, int channels, int bytesPerSample, int maxSeconds)
	{
		final long capacity = (long) sampleRate * channels * bytesPerSample * Math.max(0, maxSeconds);
		data = new byte[(int) Math.min(capacity, Integer.MAX_VALUE)];
	}

	/**
	 * Appends arr; when the ring is full the oldest bytes are overwritten.
	 */
	public void write(byte[] arr)
	{
		final int capacity = data.length;
		if (capacity == 0)
		{
			return;
		}

		int offset = 0;
		int length = arr.length;
		if (length > capacity)
		{
			offset = length - capacity;
			length = capacity;
		}

		final int tail = (head + size) % capacity;
		final int first = Math.min(length, capacity - tail);
		System.arraycopy(arr, offset, data, tail, first);
		System.arraycopy(arr, offset + first, data, 0, length - first);

		final int overflow = size + length - capacity;
		if (overflow > 0)
		{
			head = (head + overflow) % capacity;
			size = capacity;
		}
		else
		{
			size += length;
		}
	}

	/**
	 * Moves the oldest bytes into arr and zero-fills the rest of arr when fewer are available.
	 */
	public void read(byte[] arr)
	{
		final int n = Math.min(arr.length, size);
		if (n > 0)
		{
			final int capacity = data.length;
			final int first = Math.min(n, capacity - head);
			System.arraycopy(data, head, arr, 0, first);
			System.arraycopy(data, 0, arr, first, n - first);
			head = (head + n) % capacity;
			size -= n;
		}

		Arrays.fill(arr, n, arr.length, (byte) 0);
	}

	/**
	 * Bytes that can be read.
	 */
	public int available()
	{
		return size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}
}
