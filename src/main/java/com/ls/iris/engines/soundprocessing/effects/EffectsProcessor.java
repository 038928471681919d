package com.ls.iris.engines.soundprocessing.effects;

import java.nio.ByteBuffer;

/**
 * Software effects on the captured audio. The session id is the playback session the effects
 * attach to (kept for subclasses); no platform effect is created because none is configured.
 */
public class EffectsProcessor
{
	protected int audioSessionId;
	protected boolean enabled;

	public void setAudioSessionId(int audioSessionId)
	{
		this.audioSessionId = audioSessionId;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void release()
	{
		enabled = false;
	}

	/**
	 * Multiplies every 16-bit sample in [0, capacity) by gain, in place, in the buffer's byte
	 * order, clipping to the short range. Absolute get/put leave position and limit alone and work
	 * on direct buffers. For example, gain 2.0 turns 1000 into 2000 and 20000 into 32767.
	 */
	public void applyGain(ByteBuffer buffer, float gain)
	{
		if (gain == 1.f)
		{
			return;
		}

		final int end = buffer.capacity() - 1;
		for (int i = 0; i < end; i += 2)
		{
			int sample = Math.round(buffer.getShort(i) * gain);
			if (sample > Short.MAX_VALUE)
			{
				sample = Short.MAX_VALUE;
			}
			else if (sample < Short.MIN_VALUE)
			{
				sample = Short.MIN_VALUE;
			}

			buffer.putShort(i, (short) sample);
		}
	}
}
