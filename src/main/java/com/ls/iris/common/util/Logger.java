/*
 * Wraps android.util.Log in level-named static methods and derives tags from class names. tagFor
 * keeps a class's simple name up to 23 characters, so a 30-character name loses its last 7;
 * makeTag and tagOf return the same. d and log pass to debug, which calls Log.d.
 */
package com.ls.iris.common.util;

import android.util.Log;

/**
 * Static front for android.util.Log.
 */
public final class Logger {

    // android.util.Log rejects longer tags before API 24
    private static final int MAX_TAG_LENGTH = 23;

    private Logger() {
    }

    public static String tagFor(Class<?> type) {
        String name = type.getSimpleName();
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    public static String makeTag(Class<?> type) {
        return tagFor(type);
    }

    public static String tagOf(Class<?> type) {
        return tagFor(type);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
