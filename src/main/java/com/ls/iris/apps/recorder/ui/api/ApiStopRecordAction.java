/*
 * Stops the current recording through the controller, marked as coming from the API, after logging
 * it, once the feature is allowed.
 */
package com.ls.iris.apps.recorder.ui.api;

import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.RecordingController;

public class ApiStopRecordAction extends ApiProtectedActionBase {

    @Override
    protected void performAction() {
        ActionLogger.logAction("Stop recording");

        RecordingController.stop(this, "API");
    }
}
