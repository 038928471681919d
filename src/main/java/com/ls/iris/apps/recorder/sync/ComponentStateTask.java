/*
 * Captures one component switch as a Runnable, so the caller decides when and on which thread it
 * runs; run makes one PackageManager call that sets the component explicitly enabled or disabled,
 * overriding its manifest default.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Enables or disables one of the app's components (the sync receivers) without killing the app.
 */
final class ComponentStateTask implements Runnable {

    private final PackageManager packageManager;
    private final ComponentName component;
    private final boolean enabled;

    ComponentStateTask(PackageManager packageManager, ComponentName component, boolean enabled) {
        this.packageManager = packageManager;
        this.component = component;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        packageManager.setComponentEnabledSetting(
            component,
            enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }
}
