package com.ls.iris.apps.recorder;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Robolectric runs every test in one JVM, where a real device starts a new process: this rule
 * drops the app's process-wide singletons after each test, so that the next one's application
 * starts as in a fresh process; restart() also serves a test that restarts the app itself.
 */
public final class NewProcess extends ExternalResource {

    private static final String[] SINGLETONS = {
            "com.ls.iris.apps.recorder.utils.AppSettings",
            "com.ls.iris.apps.recorder.sync.SyncSettings",
            "com.ls.iris.apps.recorder.sync.InstallationHelper",
            "com.ls.iris.apps.recorder.sync.SyncScheduler",
            "com.ls.iris.apps.recorder.sync.ParseNotificationManager",
    };

    @Override
    protected void after() {
        restart();
    }

    /**
     * Drops the singletons, as the process of a restarted app starts without them.
     */
    public void restart() {
        try {
            dropSingletons();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void dropSingletons() throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field installation = Class.forName("com.parse.ParseInstallation").getDeclaredField("currentInstallation");
        installation.setAccessible(true);
        installation.set(null, null);
        // The support library's local broadcasts would still reach the last test's screens
        Field broadcasts = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }
}
