/*
 * Pauses an active recording when audio focus is lost, either briefly or for good, and remembers
 * that it did. On focus gain it restarts an uninitialized engine that the service still wants
 * running or looping, then resumes the recording it paused.
 */
package com.ls.iris.engines.soundprocessing;

import android.media.AudioManager;

import com.ls.iris.common.util.Logger;

final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener
{
	final SoundProcessingServiceBase service;
	/**
	 * Set only when a focus loss paused an active recording. A user pause is therefore never
	 * resumed on gain. The flag stays set while canResume is false, so a later gain can try again.
	 */
	private boolean pausedByFocus;

	AudioFocusHandler(SoundProcessingServiceBase service)
	{
		this.service = service;
		pausedByFocus = false;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				if (service.isRecordingActive())
				{
					pausedByFocus = true;
					service.pauseForFocusLoss();
					Logger.info(SoundProcessingServiceBase.TAG, "Recording paused because of audio focus loss");
				}
				break;

			case AudioManager.AUDIOFOCUS_GAIN:
				if ((service.running || service.looping) && EngineState.UNINITIALIZED == service.getState())
				{
					service.startEngine();
				}

				if (pausedByFocus)
				{
					if (service.canResume())
					{
						pausedByFocus = false;
						service.resumeAfterFocus();
					}
				}
				break;

			default:
				Logger.debug(SoundProcessingServiceBase.TAG, "Unhandled audio focus change event");
				break;
		}
	}
}
