/*
 * Batch callback for Drive requests with no response body, such as the parent deletions queued by
 * DriveUtils.moveToFolder. A failure counts one I/O exception and calls the SyncCallback's
 * onFailure; success does nothing.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;

final class VoidCallback extends JsonBatchCallback<Void> {

    final SyncResult result;
    final SyncCallback callback;

    VoidCallback(SyncResult result, SyncCallback callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
        result.stats.numIoExceptions++;
        callback.onFailure();
    }

    @Override
    public void onSuccess(Void aVoid, HttpHeaders responseHeaders) {
        // nothing
    }
}
