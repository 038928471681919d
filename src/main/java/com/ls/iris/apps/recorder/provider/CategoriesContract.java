/*
 * Builds category content URIs under the provider root and reads the id back: categoryUri("5")
 * yields .../categories/5, and getCategoryId returns its second path segment, "5".
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CategoriesContract implements BaseColumns {

    public static final Uri categoriesUri = SyncAdapterUris.contentUri.buildUpon()
            .appendPath("categories").build();

    public static final Uri CONTENT_URI = categoriesUri;

    public static Uri categoryUri(String categoryId) {
        return categoriesUri.buildUpon()
                .appendPath(categoryId)
                .build();
    }

    public static String getCategoryId(Uri uri) {
        return uri.getPathSegments().get(1);
    }

}
