package com.ls.iris.apps.recorder.ui;

import android.provider.BaseColumns;

/**
 * Columns of the recording joined with its category (recordings/&lt;id&gt;/with_categories) that
 * PlayerFragment reads, in the order it reads them. An uncategorised recording reads 0 as its
 * colour and null as its category name.
 */
final class RecordingProjection {

    static final String[] PROJECTION = {
            BaseColumns._ID,                  // 0: the recording's id
            "recording_duration",             // 1: milliseconds
            "recording_starred",              // 2: 1 when starred
            "recording_title",                // 3
            "_data",                          // 4: the source, a file: URI or a Drive link
            "recording_save_locally_state",   // 5: SaveLocallyState value
            "recording_cloud_sync_status",    // 6: SyncStatus value
            "category_color",                 // 7
            "category_name"                   // 8
    };

    private RecordingProjection() {
    }
}
