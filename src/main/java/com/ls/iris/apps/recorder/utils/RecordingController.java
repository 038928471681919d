/*
 * Turns the stored audio settings into commands for the recording service. recordingFormat reads
 * the format preference (falling back to "aac") and the quality preference (falling back to the
 * first listed value) into a three-entry Bundle. start, pause, stop and addTag each send one
 * action intent to SoundProcessingService through startService, built by intentWithSource with the
 * caller's source. getFileSizePerMinute estimates storage use from a factory and a quality; it is
 * the only instance method, so the single instance exists to reach it.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.ui.AudioQualityLevel;
import com.ls.iris.engines.soundprocessing.SoundProcessingServiceBase;
import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

/**
 * Drives the recording service with the format and quality chosen in the settings.
 */
public final class RecordingController {

    /**
     * Intent extra keys; start adds EXTRA_TITLE only when it is given a name.
     */
    public static final String EXTRA_CATEGORY = "com.ls.iris.apps.recorder.recording.extras.CATEGORY";
    public static final String EXTRA_IS_STARRED = "com.ls.iris.apps.recorder.recording.extras.IS_STARRED";
    public static final String EXTRA_TITLE = "com.ls.iris.apps.recorder.recording.extras.TITLE";

    private static RecordingController instance;

    private RecordingController() {
    }

    /**
     * Creates the instance on the first call; synchronized, so concurrent first calls still share
     * one object. The context argument is not used.
     */
    public static synchronized RecordingController getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingController();
        }
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static RecorderFactory getRecorderFactory(Context context) {
        // The format name comes from the preference keyed by key_pref_audio_file_format; when
        // nothing is stored, "aac" is the name handed to RecorderFactory.forName.
        return RecorderFactory.forName(preferences(context).getString(context.getString(R.string.key_pref_audio_file_format), "aac"));
    }

    private static AudioQualityLevel getQualityLevel(Context context) {
        // Index 0 of the preference's value list is the default when the user never picked a
        // quality.
        final String defaultQuality = context.getResources().getStringArray(R.array.pref_sound_quality_list_values)[0];
        return AudioQualityLevel.fromValue(preferences(context).getString(context.getString(R.string.key_pref_sound_quality), defaultQuality));
    }

    /**
     * The format name, sample rate and bit rate the service records with.
     */
    public static Bundle recordingFormat(Context context) {
        final AudioQualityLevel quality = getQualityLevel(context);
        final Bundle format = new Bundle(3);
        format.putString(SoundProcessingServiceBase.FORMAT_NAME, getRecorderFactory(context).formatName);
        format.putInt(SoundProcessingServiceBase.FORMAT_SAMPLE_RATE, quality.sampleRate);
        format.putInt(SoundProcessingServiceBase.FORMAT_BIT_RATE, quality.bitRate);
        return format;
    }

    /**
     * Megabytes a minute of recording takes: mono 16-bit PCM for WAV, the bit rate otherwise.
     */
    public float getFileSizePerMinute(RecorderFactory factory, AudioQualityLevel quality) {
        // WAV is taken as uncompressed mono 16-bit, two bytes per sample: at 44100 Hz that is
        // 88200 bytes/s, and 60 s gives 5,292,000 bytes, about 5.05 MB. Other formats use the bit
        // rate: 128000 bit/s is 16000 bytes/s, about 0.92 MB a minute.
        final float bytesPerSecond = factory == RecorderFactory.WAV ? quality.sampleRate * 2 : quality.bitRate / 8f;
        return bytesPerSecond * 60 / (1024 * 1024);
    }

    /**
     * Starts a take, or resumes a paused one; a name becomes the recording's title.
     */
    public static void start(Context context, String source, String name) {
        final Intent intent = SoundProcessingService.intentWithSource(context, SoundProcessingServiceBase.ACTION_START, source);
        if (name != null) {
            intent.putExtra(EXTRA_TITLE, name);
        }
        // startService starts the service or delivers the intent to the running one; the call
        // returns at once and the service acts on it later.
        context.startService(intent);
    }

    public static void pause(Context context, String source) {
        // Like start, pause and stop send a single action through startService, with no extras.
        context.startService(SoundProcessingService.intentWithSource(context, SoundProcessingServiceBase.ACTION_PAUSE, source));
    }

    public static void stop(Context context, String source) {
        context.startService(SoundProcessingService.intentWithSource(context, SoundProcessingServiceBase.ACTION_STOP, source));
    }

    /**
     * Without a name the tag gets its default label.
     */
    public static void addTag(Context context, String source, String tagName) {
        context.startService(SoundProcessingService.intentWithSource(context, SoundProcessingServiceBase.ACTION_ADD_TAG, source)
                .putExtra(SoundProcessingServiceBase.EXTRA_TAG_NAME, tagName));
    }
}
