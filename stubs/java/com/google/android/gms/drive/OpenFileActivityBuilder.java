// Stand-in for Google Play services: the builder of the Drive file picker's intent.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public final class OpenFileActivityBuilder {

    OpenFileActivityBuilder() {
    }

    /**
     * The MIME types offered: the stand-in's picker offers folders only.
     */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    /**
     * The picker of the client's account, to start for a result carrying "response_drive_id".
     */
    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent picker = new Intent(context, PickerActivity.class).putExtra(PickerActivity.EXTRA_ACCOUNT_NAME, client.getAccountName());
        return PendingIntent.getActivity(context, 0, picker,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
