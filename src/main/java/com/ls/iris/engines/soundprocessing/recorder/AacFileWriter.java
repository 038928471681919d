package com.ls.iris.engines.soundprocessing.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An ADTS AAC-LC stream (.aac) from the platform encoder, driven synchronously: each write feeds
 * the PCM through as many input buffers as it needs and writes the output ready so far; close
 * queues end of stream and drains until the codec reports it. Codec failures surface as
 * IOException.
 */
@SuppressWarnings("deprecation") // getInputBuffers/getOutputBuffers: the API that exists since 16
final class AacFileWriter extends AudioFileWriter
{
	private static final String MIME_TYPE = "audio/mp4a-latm";
	private static final long TIMEOUT_US = 10000;
	/**
	 * Empty dequeues tolerated in a row, about 5 s with a codec that honours the timeout.
	 */
	private static final int MAX_WAITS = 500;
	private static final int MAX_INPUT_SIZE = 4096;
	private static final int ADTS_HEADER_SIZE = 7;
	/**
	 * Indices of the ADTS sampling frequency table.
	 */
	private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private final int bitRate;
	private final int frameSize;
	private final long bytesPerSecond;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private MediaCodec codec;
	private boolean started;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private OutputStream out;
	private byte[] frame = new byte[ADTS_HEADER_SIZE + 1024];
	private int sampleRateIndex;
	private long bytesFed;

	AacFileWriter(RecordingFile file, SoundConfig config, int bitRate)
	{
		super(file, config);
		this.bitRate = bitRate;
		frameSize = channels * bytesPerSample;
		bytesPerSecond = (long) sampleRate * frameSize;
	}

	@Override
	public void open() throws IOException
	{
		sampleRateIndex = -1;
		for (int i = 0; i < ADTS_SAMPLE_RATES.length; ++i)
		{
			if (ADTS_SAMPLE_RATES[i] == sampleRate)
			{
				sampleRateIndex = i;
				break;
			}
		}

		if (sampleRateIndex < 0)
		{
			throw new IOException("AAC has no sample rate " + sampleRate);
		}

		out = new BufferedOutputStream(new FileOutputStream(file));
		bytesFed = 0;

		final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
		try
		{
			codec = MediaCodec.createEncoderByType(MIME_TYPE);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			started = true;
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		}
		catch (IllegalStateException | IllegalArgumentException e)
		{
			throw new IOException("AAC encoder unavailable", e);
		}
	}

	/**
	 * Splits pcm over input buffers at whole sample frames. When the codec holds every input
	 * buffer, its output is drained to free one.
	 */
	@Override
	public void write(byte[] pcm) throws IOException
	{
		try
		{
			int offset = 0;
			int waits = 0;
			while (offset < pcm.length)
			{
				final int index = codec.dequeueInputBuffer(TIMEOUT_US);
				if (index < 0)
				{
					drain(false);
					if (++waits >= MAX_WAITS)
					{
						throw new IOException("AAC encoder takes no input");
					}
					continue;
				}

				waits = 0;
				final ByteBuffer input = inputBuffers[index];
				input.clear();
				int n = Math.min(input.remaining(), pcm.length - offset);
				if (n < pcm.length - offset)
				{
					n -= n % frameSize;
				}

				input.put(pcm, offset, n);
				codec.queueInputBuffer(index, 0, n, presentationTimeUs(), 0);
				offset += n;
				bytesFed += n;
			}

			drain(false);
		}
		catch (IllegalStateException e)
		{
			throw new IOException("AAC encoder failed", e);
		}
	}

	/**
	 * Ends the stream, writes the rest and releases the codec and the file, also after a failed
	 * open.
	 */
	@Override
	public void close() throws IOException
	{
		try
		{
			if (started)
			{
				queueEndOfStream();
				drain(true);
			}
		}
		catch (IllegalStateException e)
		{
			throw new IOException("AAC encoder failed", e);
		}
		finally
		{
			releaseCodec();
			if (null != out)
			{
				out.close();
				out = null;
			}
		}
	}

	private long presentationTimeUs()
	{
		return bytesFed * 1000000L / bytesPerSecond;
	}

	private void queueEndOfStream() throws IOException
	{
		for (int waits = 0; waits < MAX_WAITS; ++waits)
		{
			final int index = codec.dequeueInputBuffer(TIMEOUT_US);
			if (index >= 0)
			{
				codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return;
			}

			drain(false);
		}

		throw new IOException("AAC encoder takes no end of stream");
	}

	/**
	 * Writes the output the codec has ready, skipping codec config. Without untilEos it returns at
	 * the first empty dequeue (no wait); with it, it waits until the end-of-stream buffer, giving
	 * up after MAX_WAITS empty dequeues in a row.
	 */
	private void drain(boolean untilEos) throws IOException
	{
		int waits = 0;
		while (true)
		{
			final int index = codec.dequeueOutputBuffer(info, untilEos ? TIMEOUT_US : 0);
			if (index >= 0)
			{
				waits = 0;
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
				{
					writeAdtsFrame(outputBuffers[index]);
				}

				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					return;
				}
				continue;
			}

			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				outputBuffers = codec.getOutputBuffers();
			}
			else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEos)
			{
				return;
			}

			// INFO_OUTPUT_FORMAT_CHANGED needs nothing: the ADTS header carries the format.
			if (++waits >= MAX_WAITS)
			{
				throw new IOException("AAC encoder did not end the stream");
			}
		}
	}

	/**
	 * Writes the 7-byte ADTS header (MPEG-4, no CRC, AAC LC) and the frame in info's range.
	 */
	private void writeAdtsFrame(ByteBuffer output) throws IOException
	{
		final int packetLength = ADTS_HEADER_SIZE + info.size;
		if (packetLength > 0x1FFF)
		{
			throw new IOException("AAC frame of " + info.size + " bytes does not fit ADTS");
		}

		if (frame.length < packetLength)
		{
			frame = new byte[packetLength];
		}

		final int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xF1;
		frame[2] = (byte) (((profile - 1) << 6) | (sampleRateIndex << 2) | (channels >> 2));
		frame[3] = (byte) (((channels & 3) << 6) | (packetLength >> 11));
		frame[4] = (byte) ((packetLength >> 3) & 0xFF);
		frame[5] = (byte) (((packetLength & 7) << 5) | 0x1F);
		frame[6] = (byte) 0xFC;

		output.limit(info.offset + info.size);
		output.position(info.offset);
		output.get(frame, ADTS_HEADER_SIZE, info.size);
		out.write(frame, 0, packetLength);
	}

	private void releaseCodec()
	{
		if (null == codec)
		{
			return;
		}

		try
		{
			if (started)
			{
				codec.stop();
			}
		}
		catch (IllegalStateException e)
		{
			// Already failed; release below still frees it.
		}
		finally
		{
			started = false;
			codec.release();
			codec = null;
		}
	}
}
