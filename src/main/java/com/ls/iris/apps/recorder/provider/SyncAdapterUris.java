/*
 * Holds the provider's root content URI and marks or detects sync-adapter requests with a
 * caller_is_syncadapter=true query parameter, which the provider checks to skip network sync.
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;

public final class SyncAdapterUris {

    public static final Uri contentUri = Uri.parse("content://com.ls.iris.apps.recorder.provider");

    public static Uri asSyncAdapterUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", Boolean.TRUE.toString()).build();
    }

    public static boolean isSyncAdapterUri(Uri uri) {
        return Boolean.TRUE.toString().equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

}
