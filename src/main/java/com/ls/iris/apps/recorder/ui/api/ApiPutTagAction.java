/*
 * Adds a tag through the controller, marked as from the API, named by the launching intent's tag
 * extra, which is null when absent.
 */
package com.ls.iris.apps.recorder.ui.api;

import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.RecordingController;

public class ApiPutTagAction extends ApiProtectedActionBase {

    @Override
    protected void performAction() {
        ActionLogger.logAction("Add tag");

        RecordingController.addTag(this, "API", getIntent().getStringExtra("extra.action.puttag.name"));
    }

}
