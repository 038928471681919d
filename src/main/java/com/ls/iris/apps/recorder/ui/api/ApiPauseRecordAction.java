/*
 * Pauses the current recording through the controller, marked as coming from the API, once the
 * base activity finds the API feature enabled.
 */
package com.ls.iris.apps.recorder.ui.api;

import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.RecordingController;

public class ApiPauseRecordAction extends ApiProtectedActionBase {

    @Override
    protected void performAction() {
        ActionLogger.logAction("Pause recording");

        RecordingController.pause(this, "API");
    }
}
