/*
 * Starts a recording through the controller, marked as from the API, named by the intent's
 * record-name extra, which is null when that extra is absent.
 */
package com.ls.iris.apps.recorder.ui.api;

import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.RecordingController;

public class ApiStartRecordAction extends ApiProtectedActionBase {

    @Override
    protected void performAction() {
        ActionLogger.logAction("Start recording");

        RecordingController.start(this, "API", getIntent().getStringExtra("extra.action.record.name"));
    }

}
