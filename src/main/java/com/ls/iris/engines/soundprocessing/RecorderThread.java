/*
 * Writes captured audio to a temporary ".rec" file. AudioProcessingThread calls enqueueData, which
 * copies chunks into pooled buffers and queues them. run drains the queue one buffer per pass,
 * waiting on dataLock when it is empty and on pauseLock while PAUSED. It adds up elapsed seconds
 * for progress messages and tags, and posts a stop when free space drops below 10 MiB. When the
 * loop ends it either deletes the temp file or renames it to the target and posts a
 * FinishRecordingTask. It always sets IDLE at the end.
 */
package com.ls.iris.engines.soundprocessing;

import android.media.AudioFormat;
import android.os.Message;

import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.recorder.AudioFileWriter;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.util.StorageStats;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/** Sound recorder thread. */
final class RecorderThread extends Thread
{
	final SoundProcessingServiceBase service;
	private final Queue<ByteBuffer> pendingBuffers = new LinkedList<>();
	/**
	 * Holds emptied buffers for reuse by enqueueData; at most 10 are kept.
	 */
	private final Stack<ByteBuffer> bufferPool = new Stack<>();
	private final Object dataLock = new Object();
	private final Object pauseLock = new Object();
	private final StorageStats storageStats;
	private final RecorderFactory factory;
	final RecordingFile targetFile;
	final RecordingFile tempFile;
	TagsCollection2 tags = new TagsCollection2();
	float lastPostedSeconds;
	private float elapsedTotal;
	private AudioFileWriter fileWriter;
	/**
	 * Copied from the service at construction and changed through setState; UNINITIALIZED ends the
	 * run loop.
	 */
	private EngineState state;

	RecorderThread(SoundProcessingServiceBase service, RecordingFile targetFile, RecorderFactory factory)
	{
		super("Recorder");
		this.service = service;
		this.targetFile = targetFile;
		tempFile = new RecordingFile(targetFile.getAbsolutePath() + ".rec");
		final String parent = targetFile.getParent();
		// The parent directory is required because StorageStats checks free space there.
		if (null == parent)
		{
			throw new IllegalArgumentException("File should have a parent");
		}

		storageStats = new StorageStats(parent);
		this.factory = factory;
		state = service.getState();
	}

	private void postProgress(long seconds)
	{
		// Handler message 2 carries whole elapsed seconds in arg1.
		final Message m = service.handler.obtainMessage(2);
		m.arg1 = (int) seconds;
		service.handler.sendMessage(m);
	}

	void startRecording()
	{
		// Resetting the cause to USER means an older cause such as MICROPHONE_LOCKED no longer
		// decides whether the file is deleted.
		service.stopCause = StopCause.USER;
		if (!service.isRecordingMode(RecordingMode.RECORDING))
		{
			service.setRecordingMode(RecordingMode.RECORDING, targetFile);
			synchronized (pauseLock)
			{
				pauseLock.notify();
			}
		}
	}

	void setState(EngineState state)
	{
		this.state = state;
	}

	/**
	 * Copies arr, so the caller may reuse its array after this returns.
	 */
	synchronized void enqueueData(byte[] arr)
	{
		final ByteBuffer buffer;
		if (bufferPool.empty())
		{
			buffer = ByteBuffer.allocate(arr.length);
		}
		else
		{
			buffer = bufferPool.pop();
		}

		buffer.position(0);
		buffer.put(arr);
		buffer.position(0);
		synchronized (pendingBuffers)
		{
			pendingBuffers.add(buffer);
		}

		synchronized (dataLock)
		{
			// Wakes run if it is waiting for data.
			dataLock.notify();
		}
	}

	void pauseRecording()
	{
		// Only the mode changes; run sees PAUSED on its next pass and blocks on pauseLock.
		if (!service.isRecordingMode(RecordingMode.PAUSED))
		{
			service.setRecordingMode(RecordingMode.PAUSED, targetFile);
		}
	}

	Tag createTag()
	{
		// Whole seconds only: an elapsedTotal of 12.7 gives 12000 ms.
		final long elapsed = ((long) elapsedTotal) * 1000L;
		final String title = service.createTagTitle(tags.size() + 1);
		final Tag tag = new Tag(elapsed);
		tag.setLabel(title);
		// Returns null when tags.addTag refuses the tag.
		return tags.addTag(tag) ? tag : null;
	}

	void stopRecording()
	{
		service.running = false;
		// Both locks are notified so that a data wait and a pause wait each end promptly.
		synchronized (dataLock)
		{
			dataLock.notify();
		}

		synchronized (pauseLock)
		{
			pauseLock.notify();
		}
	}

	@Override
	public void run()
	{
		service.cancelled = false;
		// A leftover temp file is removed, so the writer starts from an empty file.
		if (tempFile.exists())
		{
			tempFile.delete();
		}

		service.setRecordingMode(RecordingMode.RECORDING, targetFile);
		fileWriter = AudioFileWriter.create(service, tempFile, factory, service.getRecordingFormat());

		boolean diskRunningOut = false;
		lastPostedSeconds = 0;
		postProgress(0);
		try
		{
			fileWriter.open();

			while (service.running && EngineState.UNINITIALIZED != state)
			{
				if (service.recordingMode == RecordingMode.PAUSED)
				{
					synchronized (pauseLock)
					{
						try
						{
							// Checked under the lock, so a resume or stop that notifies before the
							// wait is not missed.
							while (service.recordingMode == RecordingMode.PAUSED && service.running)
							{
								pauseLock.wait();
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					if (!service.running || EngineState.UNINITIALIZED == state)
					{
						break;
					}
				}

				if (pendingBuffers.isEmpty())
				{
					synchronized (dataLock)
					{
						try
						{
							// Times out after one second, so changes to running or state are seen
							// even when no data arrives.
							dataLock.wait(1000);
						}
						catch (InterruptedException e)
						{
							service.running = false;
							e.printStackTrace();
						}
					}
					continue;
				}

				ByteBuffer buffer = null;
				synchronized (pendingBuffers)
				{
					if (!pendingBuffers.isEmpty())
					{
						buffer = pendingBuffers.poll();
					}
				}

				if (null != buffer)
				{
					// The whole backing array is written, so its capacity is taken as the chunk
					// length.
					final int len = buffer.capacity();
					fileWriter.write(buffer.array());

					if (bufferPool.size() < 10)
					{
						bufferPool.add(buffer);
					}

					// Bytes ÷ channels ÷ bytes per sample ÷ rate; for example, 3584 bytes of mono
					// 16-bit at 44100 Hz is about 0.04 s.
					final float seconds = (float) len / service.soundConfig.getChannelCount() / (service.soundConfig.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1) / service.soundConfig.getSampleRate();
					elapsedTotal += seconds;

					// Progress is posted at most about once per second of audio.
					if ((elapsedTotal - lastPostedSeconds) > 1.f)
					{
						postProgress((long) elapsedTotal);
						lastPostedSeconds = elapsedTotal;
					}

					// Free space in MiB; the stop is posted only once, because diskRunningOut
					// stays true.
					final long freeSpace = storageStats.getAvailableBlocks() * storageStats.getBlockSize() / (1024 * 1024);

					if (!diskRunningOut && freeSpace < 10)
					{
						diskRunningOut = true;
						service.stopCause = StopCause.DISK_RUNNING_OUT;
						service.handler.post(service.stopRunnable);
					}
				}

				tempFile.setDuration(TimeUnit.SECONDS.toMillis((long) elapsedTotal));
			}
		}
		catch (IOException e)
		{
			Logger.debug(SoundProcessingServiceBase.TAG, "Unable to create file " + tempFile.getAbsolutePath(), e);
			service.onRecordingError();
			service.running = false;
			e.printStackTrace();
		}
		finally
		{
			if (fileWriter != null)
			{
				try
				{
					fileWriter.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// A locked microphone or a cancel discards the temp file, and no finish task is
			// posted.
			if (service.stopCause == StopCause.MICROPHONE_LOCKED || service.cancelled)
			{
				if (tempFile.exists())
				{
					tempFile.delete();
				}
			}
			else
			{
				tempFile.renameTo(targetFile);
				targetFile.setDuration(tempFile.getDuration());

				boolean autoSave = false;

				synchronized (service.callbackLock)
				{
					if (null != service.callbackRef)
					{
						final ServiceCallback callback = service.callbackRef.get();
						if (null != callback)
						{
							// The callback's shouldStart answer becomes the autoSave flag.
							autoSave = callback.shouldStart();
						}
					}

					service.handler.post(new FinishRecordingTask(service, targetFile, factory, tags, autoSave));
				}
			}

			// Runs on every exit path, including errors and discards.
			service.setRecordingMode(RecordingMode.IDLE, targetFile);
		}
	}
}
