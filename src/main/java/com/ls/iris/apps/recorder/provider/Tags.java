/*
 * Builds the tags table uri and a single tag's uri, and reads a tag id back from a uri; tagsUri
 * and CONTENT_URI are the same Uri.
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Tags implements BaseColumns {

    public static final Uri tagsUri = SyncAdapterUris.contentUri.buildUpon()
            .appendPath("tags").build();

    public static final Uri CONTENT_URI = tagsUri;

    private Tags() {
    }

    public static Uri tagUri(String tagId) {
        return tagsUri.buildUpon().appendPath(tagId).build();
    }

    /**
     * The id is the second path segment, so tags/7 gives "7".
     */
    public static String getTagId(Uri uri) {
        // Throws IndexOutOfBoundsException when the uri has fewer than two path segments.
        return uri.getPathSegments().get(1);
    }
}
