/*
 * Every method funnels into logEvent, which writes one info line under the ActionLogger tag
 * through Logger. The other methods only fix the event name and at most one parameter, and several
 * are aliases: start(Context) and activityStart go to startSession, stop(Context) and activityStop
 * go to endSession, and log goes to logEvent.
 */
package com.ls.iris.apps.recorder.utils;

import android.app.Activity;
import android.content.Context;

import com.ls.iris.common.util.Logger;

import java.util.Collections;
import java.util.Map;

/**
 * Usage log: sessions, screens, clicks and events, written to the device log.
 */
public final class ActionLogger {

    private static final String TAG = "ActionLogger";

    private ActionLogger() {
    }

    public static void logEvent(String event, Map<String, String> params) {
        // params must not be null. Its toString supplies the text, so logClick("save") writes
        // "Click {button=save}", and an empty map writes the bare event name.
        Logger.info(TAG, params.isEmpty() ? event : event + " " + params);
    }

    public static void logEvent(String event) {
        logEvent(event, Collections.<String, String>emptyMap());
    }

    public static void start() {
        // Unlike start(Context), this logs App start rather than a session.
        logEvent("App start");
    }

    public static void start(Context context) {
        startSession(context);
    }

    public static void startSession(Context context) {
        // Only the context's simple class name is logged; for example, RecordActivity gives
        // "Session start {context=RecordActivity}".
        logEvent("Session start", Collections.singletonMap("context", context.getClass().getSimpleName()));
    }

    public static void activityStart(Activity activity) {
        startSession(activity);
    }

    public static void stop(Context context) {
        endSession(context);
    }

    public static void endSession(Context context) {
        logEvent("Session end", Collections.singletonMap("context", context.getClass().getSimpleName()));
    }

    public static void activityStop(Activity activity) {
        endSession(activity);
    }

    public static void log(String event) {
        logEvent(event);
    }

    public static void logAction(String action) {
        logEvent("Action", Collections.singletonMap("action", action));
    }

    public static void logClick(String button) {
        logEvent("Click", Collections.singletonMap("button", button));
    }

    public static void logNavigation(String navigation) {
        logEvent("Navigation", Collections.singletonMap("navigation", navigation));
    }

    public static void logScreen(String screen) {
        logEvent("Screen", Collections.singletonMap("screen", screen));
    }

    /**
     * These last five methods log a fixed name with no parameters.
     */
    public static void logFullVersionRequired() {
        logEvent("Full version required");
    }

    public static void logUpgradePrompt() {
        logEvent("Upgrade prompt");
    }

    public static void logUpgradePromptForStorage() {
        logEvent("Upgrade prompt for storage");
    }

    public static void logFeatureDisabled() {
        logEvent("Feature disabled");
    }

    public static void logTagLimitReached() {
        logEvent("Tag limit reached");
    }
}
