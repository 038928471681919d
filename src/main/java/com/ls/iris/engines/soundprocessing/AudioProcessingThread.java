/*
 * Runs the capture and playback loop on its own thread. run first asks for audio focus and stops
 * with AUDIOFOCUS_REQUEST_FAILED if it is refused. It then opens AudioRecord and AudioTrack, the
 * effects, the replay buffer, the encoder and optionally an equalizer, and reports INITIALIZED or
 * LOOPING. On each pass it applies pending equalizer and volume changes and reads one microphone
 * buffer. That buffer is gained, then either stored in the replay buffer or swapped for replayed
 * audio, played when looping or replaying, and handed to the recorder's queue and the encoder. A
 * finally block releases everything, sets UNINITIALIZED and abandons focus.
 */
package com.ls.iris.engines.soundprocessing;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ls.iris.common.util.Logger;
import com.ls.iris.engines.soundprocessing.effects.EffectsFactory;
import com.ls.iris.engines.soundprocessing.effects.EffectsProcessor;
import com.ls.iris.engines.soundprocessing.effects.ParameterizedEffects;
import com.ls.iris.engines.soundprocessing.effects.ParameterizedEffectsProcessor;
import com.ls.iris.engines.soundprocessing.encoder.BufferListener;
import com.ls.iris.engines.soundprocessing.encoder.PcmEncoder;
import com.ls.iris.engines.soundprocessing.util.ReplayBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Service thread. */
final class AudioProcessingThread extends Thread implements BufferListener
{
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	private Equalizer equalizer;
	private EffectsProcessor effectsProcessor;
	/**
	 * Start flag taken from service.shouldStart() or setLooping. LOOPING is entered only when both
	 * this and service.looping are true.
	 */
	private boolean looping;
	/**
	 * Counts consecutive idle passes while recording or looping. Every successful read resets it.
	 */
	private int silentCount;
	private boolean focusGranted;
	/**
	 * Volatile because requestStop sets it for the loop, which checks it at the top of every pass.
	 */
	private volatile boolean stopRequested;
	private volatile boolean replaying;
	/**
	 * Bytes held by the replay buffer after the latest live write. It is the 100% base for replay
	 * progress.
	 */
	private int replayTotal;
	private PcmEncoder encoder;
	final SoundProcessingServiceBase service;
	final SoundConfig config;

	AudioProcessingThread(SoundProcessingServiceBase service, SoundConfig config)
	{
		super("Audio Processing Thread");
		this.service = service;
		this.config = config;
	}

	/**
	 * Depends on audioTrack, so it must run after startPlayback; the processor is bound to the
	 * track's audio session.
	 */
	private void initEffectsProcessor()
	{
		effectsProcessor = EffectsFactory.create();
		effectsProcessor.setAudioSessionId(audioTrack.getAudioSessionId());
		effectsProcessor.setEnabled(true);
	}

	private void startRecording(int bufferSize)
	{
		// The record buffer size equals the capacity of the buffer from allocateBuffer, so one
		// read can fill it.
		audioRecord = new AudioRecord(config.getAudioSource(), config.getSampleRate(), config.getInputChannelConfig(), config.getAudioFormat(), bufferSize);
		audioRecord.startRecording();
	}

	private void startPlayback(ByteBuffer buffer)
	{
		// The larger of the platform minimum and the capture buffer size is used, so one full
		// captured buffer fits into the track.
		int playbackBufferSize = AudioTrack.getMinBufferSize(config.getSampleRate(), config.getOutputChannelConfig(), config.getAudioFormat());
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
		                            config.getSampleRate(),
		                            config.getOutputChannelConfig(),
		                            config.getAudioFormat(),
		                            Math.max(buffer.capacity(), playbackBufferSize),
		                            AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	private void dispatchAudio(byte[] arr)
	{
		// Nothing reaches the encoder unless the service enables encoding and the encoder is
		// running.
		if (!service.encodingEnabled || !encoder.isRunning())
		{
			return;
		}

		switch (service.dispatchMode)
		{
			case ALWAYS:
				encoder.encode(arr);
				break;
			case RECORDING_ONLY:
				if (service.recordingMode == RecordingMode.RECORDING)
				{
					encoder.encode(arr);
				}
				break;
			// When not looping, only the chunk length goes to encoder.skip, so no audio is
			// encoded.
			case PLAYBACK_ONLY:
				if (service.looping)
				{
					encoder.encode(arr);
				}
				else
				{
					encoder.skip(arr.length);
				}
				break;
			default:
				break;
		}
	}

	private void initReplayBuffer()
	{
		// Two channels only for CHANNEL_IN_STEREO and two bytes per sample only for 16-bit PCM;
		// every other config counts as one.
		final int channels = config.getInputChannelConfig() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
		final int bytesPerSample = config.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;

		int maxBufferSize = ReplayBuffer.maxDurationSeconds(config.getSampleRate(), channels, bytesPerSample);
		// Capacity in seconds is the smaller of what ReplayBuffer permits for this format and
		// service.maxReplaySeconds.
		maxBufferSize = Math.min(service.maxReplaySeconds, maxBufferSize);
		Logger.info(SoundProcessingServiceBase.TAG, "Max replay buffer size: " + maxBufferSize + " seconds");
		service.replayBuffer = new ReplayBuffer(config.getSampleRate(),
		                                        channels,
		                                        bytesPerSample,
		                                        maxBufferSize);
	}

	private void postReplayProgress(int progress)
	{
		// The pending task is dropped before a new one is posted, so the listener tends to get
		// only the newest percentage.
		service.handler.removeCallbacks(service.replayProgressTask);

		synchronized (service.listenerLock)
		{
			if (null != service.listenerRef)
			{
				final StateListener listener = service.listenerRef.get();
				if (null != listener)
				{
					service.replayProgressTask = new ReplayProgressTask(listener, progress);
					service.handler.post(service.replayProgressTask);
				}
			}
		}

		// The same progress also goes out as a local broadcast with the REPLAYING state in its
		// extras.
		final Intent broadcast = new Intent("com.ls.iris.engines.soundprocessing.ACTION_ENGINE_STATE_CHANGED");
		broadcast.putExtra("extra.engine.state", EngineState.REPLAYING);
		broadcast.putExtra("extra.replay.progress", progress);
		LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
	}

	private void initEqualizer()
	{
		// Attached to the track's session, so it shapes only this thread's playback.
		equalizer = new Equalizer(1, audioTrack.getAudioSessionId());
		equalizer.setEnabled(true);
	}

	private void releaseRecording()
	{
		if (null != audioRecord)
		{
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			{
				audioRecord.stop();
			}

			audioRecord.release();
		}
	}

	private void releasePlayback()
	{
		if (null != audioTrack)
		{
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
			{
				audioTrack.stop();
			}

			audioTrack.release();
		}
	}

	private void releaseEqualizer()
	{
		if (null != equalizer)
		{
			equalizer.release();
		}
	}

	private void releaseEffectsProcessor()
	{
		if (null != effectsProcessor)
		{
			effectsProcessor.release();
		}
	}

	private final ByteBuffer allocateBuffer()
	{
		// Sized to the platform minimum for the capture format; the buffer is direct and in native
		// byte order.
		final int audioBufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(),
		                                                         config.getInputChannelConfig(),
		                                                         config.getAudioFormat());

		final ByteBuffer buffer = ByteBuffer.allocateDirect(audioBufferSize);
		buffer.order(ByteOrder.nativeOrder());
		Logger.debug(SoundProcessingServiceBase.TAG, "Audio buffe size: " + audioBufferSize);
		return buffer;
	}

	final void requestStop()
	{
		stopRequested = true;
	}

	private void initEncoder()
	{
		encoder = new PcmEncoder(config);
		// The first entry of getSupportedModes is taken as the mode.
		encoder.setMode(PcmEncoder.getSupportedModes()[0]);
		encoder.setListener(this, 20);
		encoder.setRunning(true);
	}

	private void stopEncoder()
	{
		if (null != encoder)
		{
			encoder.setRunning(false);
		}
	}

	private boolean abandonAudioFocus()
	{
		service.audioManager.abandonAudioFocus(service.focusListener);
		return false;
	}

	private int requestAudioFocus()
	{
		// run treats any result other than AUDIOFOCUS_REQUEST_FAILED as granted.
		return service.audioManager.requestAudioFocus(service.focusListener,
		                                              AudioManager.STREAM_MUSIC,
		                                              AudioManager.AUDIOFOCUS_GAIN);
	}

	private void sleepBriefly()
	{
		try
		{
			// Idle passes are spaced 100 ms apart, so ten of them take about one second.
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void applyEqualizerBands()
	{
		final short[] bands = service.soundConfig.getEqualizerSettings().getBandLevels();
		for (short i = 0; i < bands.length; ++i)
		{
			// Band i receives bands[i]; the index is a short because setBandLevel takes one.
			equalizer.setBandLevel(i, bands[i]);
		}

		Logger.debug(SoundProcessingServiceBase.TAG, "Sound config: name - '" + service.soundConfig.getName() + "' band values: " + Arrays.toString(bands));
		Logger.debug(SoundProcessingServiceBase.TAG, "EQ band value range: [" + equalizer.getBandLevelRange()[0] + ", " + equalizer.getBandLevelRange()[1] + "]");

		// Effect parameters are pushed only when the processor supports them.
		if (effectsProcessor instanceof ParameterizedEffectsProcessor)
		{
			((ParameterizedEffects)effectsProcessor).setParameters(service.soundConfig.getEffectsParameters());
		}
	}

	private void applyVolume()
	{
		if (audioTrack != null)
		{
			final float maxVolume = AudioTrack.getMaxVolume();
			final float minVolume = AudioTrack.getMinVolume();
			float rightVolume = maxVolume;
			float leftVolume = maxVolume;

			// Balance weakens the opposite side. For example, balance -0.25 gives left = max and
			// right = 0.75 × max.
			if (service.balance < 0f)
			{ // left bias
				rightVolume = (1f - Math.abs(service.balance)) * maxVolume;
			}
			else if (service.balance > 0f)
			{ // right bias
				leftVolume = (1f - Math.abs(service.balance)) * maxVolume;
			}

			// Both sides are clamped up to AudioTrack.getMinVolume().
			if (leftVolume < minVolume)
			{
				leftVolume = minVolume;
			}

			if (rightVolume < minVolume)
			{
				rightVolume = minVolume;
			}

			audioTrack.setStereoVolume(leftVolume, rightVolume);
		}
	}

	@Override
	public void onEncodedChunk(PcmEncoder encoder, byte[] arr, int len)
	{
		// Chunks are forwarded as handler message 1 only while a service callback is set; obj is
		// the array and arg1 its valid length.
		if (null != service.serviceCallback)
		{
			final Message m = service.handler.obtainMessage(1);
			m.what = 1;
			m.obj = arr;
			m.arg1 = len;
			service.handler.sendMessage(m);
		}
	}

	void setLooping(boolean looping)
	{
		this.looping = looping;
	}

	@Override
	public void run()
	{
		service.setState(EngineState.INITIALIZING);
		looping = service.shouldStart();
		// Failure here returns before the try, so no resources were opened and no release is
		// needed.
		if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
		{
			Logger.warn(SoundProcessingServiceBase.TAG, "Audio focus request has failed. Aborting.");
			service.stopCause = StopCause.AUDIOFOCUS_REQUEST_FAILED;
			service.setState(EngineState.UNINITIALIZED);
			service.finishThread();
			return;
		}
		else
		{
			focusGranted = true;
		}

		final ByteBuffer buffer = allocateBuffer();

		try
		{
			// Order matters: playback must exist before the effects and equalizer, which use its
			// session id.
			startRecording(buffer.capacity());
			startPlayback(buffer);
			initEffectsProcessor();
			initReplayBuffer();
			initEncoder();

			if (service.hasEqualizer())
			{
				initEqualizer();
			}

			service.setState(EngineState.INITIALIZED);

			// LOOPING is reported right away only when both flags agree; otherwise the loop can
			// switch to it later.
			if (service.looping && looping)
			{
				service.setState(EngineState.LOOPING);
			}

			service.notifyStarted();

			// The loop keeps running while the service is looping or running and no stop has been
			// requested.
			while (!stopRequested && (service.looping || service.running))
			{
				if (!focusGranted)
				{
					if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
					{
						// Sets the stop flag, so continue ends the loop on its next check.
						requestStop();
						Logger.warn(SoundProcessingServiceBase.TAG, "Recording stops because we are not able to get audio focus");
						continue;
					}

					focusGranted = true;
				}

				if ((null != equalizer) && service.equalizerDirty)
				{
					applyEqualizerBands();
					service.equalizerDirty = false;
				}

				if (service.volumeDirty)
				{
					applyVolume();
					service.volumeDirty = false;
				}

				// Catches a looping request that arrives after startup.
				if (service.looping && looping && service.state != EngineState.LOOPING)
				{
					service.setState(EngineState.LOOPING);
				}

				int bytesRead = 0;
				// The microphone is read only when recording, when paused while looping, or when
				// dispatch is ALWAYS. Otherwise bytesRead stays 0 and the idle branch runs.
				if (service.recordingMode == RecordingMode.RECORDING || (service.recordingMode == RecordingMode.PAUSED && service.state == EngineState.LOOPING) || (service.dispatchMode == DispatchMode.ALWAYS))
				{
					bytesRead = audioRecord.read(buffer, buffer.capacity());
				}

				// AudioRecord.read returns a negative error code or 0 when nothing was read, which
				// sends the pass to the idle branch.
				if (bytesRead > 0)
				{
					silentCount = 0;
					// On Android a direct buffer has an array; on a desktop JVM it is copied out.
					final byte[] arr = buffer.hasArray() ? buffer.array() : new byte[buffer.capacity()];
					if (null == arr)
					{
						throw new RuntimeException("buffer.array() returned null");
					}

					if (service.gain > 0.f)
					{
						effectsProcessor.applyGain(buffer, service.gain);
					}
					// The copy comes after applyGain, so the copied bytes carry the gain; an
					// array-backed buffer was already gained in place.
					if (!buffer.hasArray())
					{
						buffer.duplicate().get(arr);
					}

					if (null != service.replayBuffer)
					{
						synchronized (service.replayBuffer)
						{
							// During replay the captured bytes in arr are overwritten with
							// replayed audio, which is what gets played, queued and encoded.
							if (replaying)
							{
								if (service.state != EngineState.REPLAYING)
								{
									service.setState(EngineState.REPLAYING);
								}

								service.replayBuffer.read(arr);
								// For example, replayTotal 1000 and 250 bytes still available
								// gives (1000 − 250) / 1000 × 100 = 75%.
								final int progress = (int) (((float) (replayTotal - service.replayBuffer.available()) / (float) replayTotal) * 100.f);
								postReplayProgress(progress);
								if (service.replayBuffer.isEmpty())
								{
									replaying = false;
									// An empty buffer ends replay and returns to LOOPING or
									// INITIALIZED, depending on service.looping.
									service.setState(service.looping ? EngineState.LOOPING : EngineState.INITIALIZED);
								}
							}
							else
							{
								if (service.state == EngineState.REPLAYING)
								{
									service.setState(service.looping ? EngineState.LOOPING : EngineState.INITIALIZED);
								}

								// Live audio fills the replay buffer, and replayTotal tracks how
								// much is stored for the next replay.
								service.replayBuffer.write(arr);
								replayTotal = service.replayBuffer.available();
							}
						}
					}

					// Audio goes to the speaker only while LOOPING or REPLAYING; otherwise it is
					// captured without being heard.
					if (service.state == EngineState.LOOPING || service.state == EngineState.REPLAYING)
					{
						audioTrack.write(arr, 0, bytesRead);
					}

					if (null != service.dataListener && service.recordingMode == RecordingMode.RECORDING)
					{
						service.dataListener.enqueueData(arr);
					}

					dispatchAudio(arr);
				}
				else
				{
					sleepBriefly();
					if (service.recordingMode == RecordingMode.RECORDING || service.state == EngineState.LOOPING)
					{
						// From the tenth consecutive idle pass on, each pass posts a stop with
						// MICROPHONE_LOCKED.
						if (++silentCount >= 10)
						{
							service.stopCause = StopCause.MICROPHONE_LOCKED;
							service.handler.post(service.stopRunnable);
						}
					}
				}
			}
		}
		finally
		{
			// Effects and equalizer are bound to the track's session, so they are released before
			// the track.
			stopEncoder();
			releaseEffectsProcessor();
			releaseEqualizer();
			releasePlayback();
			releaseRecording();
			// Also after a failed setup, so focus is given back and the service is told.
			service.setState(EngineState.UNINITIALIZED);
			abandonAudioFocus();
			service.onPlaybackFinished();
		}
	}
}
