package com.ls.iris.apps.recorder.ui.api;

import android.app.Activity;
import android.view.View;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.DialogUtils;

/**
 * The protected-action screen's buttons: the store page of the full version, or cancel. Either
 * closes the screen.
 */
final class ApiButtonClickListener implements View.OnClickListener {

    private final Activity activity;

    ApiButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_api_protected_action_button_playstore) {
            DialogUtils.rateApp(activity);
        }
        activity.finish();
    }
}
