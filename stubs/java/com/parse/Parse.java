// Stand-in for Parse (push notifications, installations, cloud functions): Parse.initialize records the app's keys and opens the in-process backend.
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Parse {

    private static volatile Context applicationContext;
    private static volatile String applicationId;
    private static volatile String clientKey;

    /**
     * Runs the *InBackground calls and the save-eventually retries, one at a time.
     */
    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "ParseBackground");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Parse() {
    }

    /**
     * May be called again (a new Application in the same process); the last keys win. Saves that
     * were left for later are retried once Parse is usable.
     */
    public static void initialize(Context context, String appId, String key) {
        if (context == null || appId == null || key == null) {
            throw new IllegalArgumentException("context, applicationId and clientKey may not be null.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        applicationId = appId;
        clientKey = key;
        ParseObject.retryEventually();
    }

    /**
     * A blocking call of the SDK.
     */
    interface Call {
        void run() throws ParseException;
    }

    /**
     * Runs the call on Parse's background thread and hands its outcome to done on the main thread:
     * null on success, else the failure.
     */
    static void inBackground(final Call call, final ParseCallback done) {
        BACKGROUND.execute(() -> {
            ParseException error = null;
            try {
                call.run();
            } catch (ParseException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new ParseException(e);
            }
            if (done != null) {
                final ParseException result = error;
                new Handler(Looper.getMainLooper()).post(() -> done.done(result));
            }
        });
    }

    /**
     * What SaveCallback and SendCallback have in common.
     */
    interface ParseCallback {
        void done(ParseException e);
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * The real library fails the same way when it is used before initialize.
     */
    static void checkInit() {
        if (!isInitialized()) {
            throw new IllegalStateException(
                    "You must call Parse.initialize(context, applicationId, clientKey) before using the Parse library.");
        }
    }

    /**
     * checkInit for the blocking calls, which fail with a ParseException.
     */
    static void checkInitForCall() throws ParseException {
        try {
            checkInit();
        } catch (IllegalStateException e) {
            throw new ParseException(e);
        }
    }
}
