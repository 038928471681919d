package com.ls.iris.common;

import android.app.Application;

/**
 * Application base of the app; sets up the shared Environment.
 */
public class ActivityMonitorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Environment.init(this);
    }
}
