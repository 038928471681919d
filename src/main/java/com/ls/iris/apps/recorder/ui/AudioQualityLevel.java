package com.ls.iris.apps.recorder.ui;

import java.util.Locale;

/**
 * The sound quality choices, in the order of the quality preference's values.
 */
public enum AudioQualityLevel {
    HIGH(44100, 128000),
    MEDIUM(22050, 64000),
    LOW(11025, 32000);

    public final int sampleRate;
    /**
     * Of compressed formats, in bits per second.
     */
    public final int bitRate;

    AudioQualityLevel(int sampleRate, int bitRate) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    /**
     * The level of a quality preference value ("high", "medium" or "low").
     */
    public static AudioQualityLevel fromValue(String value) {
        return valueOf(value.toUpperCase(Locale.US));
    }
}
