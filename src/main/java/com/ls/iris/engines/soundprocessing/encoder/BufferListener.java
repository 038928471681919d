package com.ls.iris.engines.soundprocessing.encoder;

/**
 * Receives the encoder's output chunk by chunk.
 */
public interface BufferListener
{
	/**
	 * The first length bytes of chunk are one chunk of output. The listener must not write to the
	 * array.
	 */
	void onEncodedChunk(PcmEncoder encoder, byte[] chunk, int length);
}
