/*
 * Batch callback for the parent-insert requests queued by DriveUtils.moveToFolder. Each failure
 * adds one I/O exception to the SyncResult and notifies the SyncCallback; a successful insert is
 * ignored.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.ParentReference;

final class ParentCallback extends JsonBatchCallback<ParentReference> {

    final SyncResult result;
    final SyncCallback callback;

    ParentCallback(SyncResult result, SyncCallback callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
        // SyncResult counts I/O exceptions as a soft error, unlike auth exceptions.
        result.stats.numIoExceptions++;
        callback.onFailure();
    }

    @Override
    public void onSuccess(ParentReference parent, HttpHeaders responseHeaders) {
        // nothing to do
    }
}
