/*
 * Gates every API-triggered activity behind the API promo feature. When the feature is enabled,
 * onCreate runs the subclass's performAction, returns RESULT_OK and closes at once without showing
 * any layout. Otherwise it logs the refusal and shows a dialog whose two buttons each get their
 * own ApiButtonClickListener bound to this activity.
 */
package com.ls.iris.apps.recorder.ui.api;

import android.os.Bundle;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.ui.BaseActivity;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;

public abstract class ApiProtectedActionBase extends BaseActivity {

    private void bindButtons(){
        findViewById(R.id.dialog_api_protected_action_button_playstore).setOnClickListener(new ApiButtonClickListener(this));
        findViewById(R.id.dialog_api_protected_action_button_cancel).setOnClickListener(new ApiButtonClickListener(this));
    }

    /**
     * Called only from onCreate, after super.onCreate, and only while the API feature is enabled.
     */
    protected abstract void performAction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(AppSettings.getInstance().isFeatureEnabled(PromoFeature.FEATURE_API)){
            performAction();
            setResult(RESULT_OK);
            finish();
        }else {
            ActionLogger.logFeatureDisabled();

            setContentView(R.layout.dialog_api_protected_action);
            bindButtons();
        }
    }

}
