/*
 * Batch callback for Drive requests that return a File. A failure adds one I/O exception to the
 * shared SyncResult and notifies the SyncCallback; success is ignored.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.File;

final class FileCallback extends JsonBatchCallback<File> {

    final SyncResult result;
    final SyncCallback callback;

    FileCallback(SyncResult result, SyncCallback callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
        // Each failed request in a batch counts once, so one batch can add several.
        result.stats.numIoExceptions++;
        callback.onFailure();
    }

    @Override
    public void onSuccess(File file, HttpHeaders responseHeaders) {
        // nothing to do
    }
}
