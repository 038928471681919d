package com.ls.iris.apps.recorder.sync;

/**
 * Whether a synced recording is to be kept on the device, stored as its value.
 */
public enum SaveLocallyState {
    /**
     * No request pending: the default of a new row.
     */
    NONE(0),
    SAVE_REQUESTED(1),
    SAVE_IN_PROGRESS(2),
    DO_NOT_SAVE_REQUESTED(3);

    public final int value;

    SaveLocallyState(int value) {
        this.value = value;
    }

    /**
     * An unknown value reads as NONE.
     */
    public static SaveLocallyState fromValue(int value) {
        for (SaveLocallyState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NONE;
    }
}
