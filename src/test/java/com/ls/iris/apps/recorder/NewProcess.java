package com.ls.iris.apps.recorder;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Robolectric runs every test in one JVM, where a real device starts a new process: this rule
 * drops the app's process-wide singletons before each test, so each starts as a fresh process.
 */
public final class NewProcess extends ExternalResource {

    private static final String[] SINGLETONS = {
            "com.ls.iris.apps.recorder.utils.AppSettings",
            "com.ls.iris.apps.recorder.sync.SyncSettings",
            "com.ls.iris.apps.recorder.sync.InstallationHelper",
            "com.ls.iris.apps.recorder.sync.SyncScheduler",
    };

    @Override
    public void before() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field installation = Class.forName("com.parse.ParseInstallation").getDeclaredField("currentInstallation");
        installation.setAccessible(true);
        installation.set(null, null);
    }
}
