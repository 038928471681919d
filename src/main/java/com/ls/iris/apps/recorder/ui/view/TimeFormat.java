/*
 * Two time display formats, each tied to an int code that getValue returns and fromValue maps
 * back.
 */
package com.ls.iris.apps.recorder.ui.view;

public enum TimeFormat {
    MINUTE_SECOND(1),
    HOUR_MINUTE(2);

    private int value;

    private TimeFormat(int value) {
        this.value = value;
    }

    public static TimeFormat fromValue(int value) {
        for (TimeFormat timeFormat : values()) {
            if (timeFormat.value == value) {
                return timeFormat;
            }
        }
        // Unknown codes, such as 0, fall back to MINUTE_SECOND.
        return MINUTE_SECOND;
    }

    public int getValue() {
        return value;
    }
}
