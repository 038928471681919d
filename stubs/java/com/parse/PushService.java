// Stand-in for Parse: records the activity that a tapped push notification opens.
package com.parse;

import android.app.Activity;
import android.content.Context;

public final class PushService {

    static volatile Class<? extends Activity> defaultPushCallback;

    private PushService() {
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> activityClass) {
        defaultPushCallback = activityClass;
    }
}
