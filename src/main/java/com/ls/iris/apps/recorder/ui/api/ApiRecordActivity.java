/*
 * Opens the record screen with fixed start arguments once the API feature is allowed.
 */
package com.ls.iris.apps.recorder.ui.api;

import com.ls.iris.apps.recorder.ui.RecordActivity;

public class ApiRecordActivity extends ApiProtectedActionBase {

    @Override
    protected void performAction() {
        RecordActivity.start(this, -1L, 0, false);
    }

}
