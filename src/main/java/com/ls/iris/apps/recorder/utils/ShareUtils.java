package com.ls.iris.apps.recorder.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.provider.Recordings;

import java.util.ArrayList;

public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * Offers the recordings to other apps: a send intent with their content URIs, which the
     * receiving app may read (the provider opens them read-only). The type is the recordings'
     * common audio type, or audio/* when they differ.
     */
    public static void shareRecordings(Activity activity, long[] recordingIds) {
        if (recordingIds.length == 0) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>(recordingIds.length);
        String type = null;
        for (long id : recordingIds) {
            Uri uri = Recordings.recordingUri(String.valueOf(id));
            uris.add(uri);
            String itemType = resolver.getType(uri);
            if (type == null) {
                type = itemType != null ? itemType : "audio/*";
            } else if (!type.equals(itemType)) {
                type = "audio/*";
            }
        }

        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.action_share)));
    }
}
