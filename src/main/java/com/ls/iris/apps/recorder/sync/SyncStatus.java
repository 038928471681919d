package com.ls.iris.apps.recorder.sync;

/**
 * Cloud sync state of a recording or tag row, stored as its value.
 */
public enum SyncStatus {
    /**
     * Never synced: the default of a new row.
     */
    NOT_SYNCED(0),
    SYNCED(1),
    NEEDS_UPDATE(2);

    public final int value;

    SyncStatus(int value) {
        this.value = value;
    }
}
