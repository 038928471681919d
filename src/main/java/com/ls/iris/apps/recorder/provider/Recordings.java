/*
 * Builds the content uris for the recordings table, for a single recording, for its tags and for
 * its category join, and reads values back from a row or a uri. CONTENT_URI, contentUri and
 * recordingsUri hold the same Uri, and forId is the same as recordingUri.
 */
package com.ls.iris.apps.recorder.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

public final class Recordings implements BaseColumns {

    public static final Uri CONTENT_URI = SyncAdapterUris.contentUri.buildUpon()
            .appendPath("recordings").build();

    public static final Uri contentUri = CONTENT_URI;

    public static final Uri recordingsUri = CONTENT_URI;

    private Recordings() {
    }

    /**
     * The id is appended as it is, so "42" gives the recordings uri with 42 as its last segment.
     */
    public static Uri recordingUri(String recordingId) {
        return CONTENT_URI.buildUpon().appendPath(recordingId).build();
    }

    public static Uri forId(String recordingId) {
        return recordingUri(recordingId);
    }

    /**
     * The recording joined with its category.
     */
    public static Uri buildRecordingUri(String recordingId) {
        return recordingUri(recordingId).buildUpon().appendPath("with_categories").build();
    }

    /**
     * The recording's _data, or null without a row.
     */
    public static String queryData(ContentResolver resolver, String recordingId) {
        // Only the first row is read. A null cursor or an empty result gives null, and the cursor
        // is always closed.
        final Cursor cursor = resolver.query(recordingUri(recordingId), new String[]{"_data"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static Uri buildTagsUri(String recordingId) {
        return recordingUri(recordingId).buildUpon().appendPath("tags").build();
    }

    /**
     * The id is the second path segment, so recordings/42/tags gives "42"; null without one.
     */
    public static String getRecordingId(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // Returns null instead of throwing when there are fewer than two segments, unlike
        // Tags.getTagId.
        return segments.size() > 1 ? segments.get(1) : null;
    }
}
