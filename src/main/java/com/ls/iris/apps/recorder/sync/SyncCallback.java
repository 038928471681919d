package com.ls.iris.apps.recorder.sync;

/**
 * Told when a queued Drive request of the running sync step fails.
 */
interface SyncCallback {

    void onFailure();
}
