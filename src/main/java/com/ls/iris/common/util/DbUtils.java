/*
 * Every method here ends in checkNotNull: a null argument throws a NullPointerException with no
 * message, and anything else comes back as the same reference, unchanged. The differently named
 * methods behave identically, so swapping one for another changes nothing.
 */
package com.ls.iris.common.util;

/**
 * Null assertions that hand their argument back unchanged.
 */
public final class DbUtils {

    private DbUtils() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T getValue(T value) {
        return checkNotNull(value);
    }

    public static <T> T normalize(T value) {
        return checkNotNull(value);
    }

    public static <T> T getErrorMessage(T value) {
        return checkNotNull(value);
    }

    public static <T> T nonNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T requireNonNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T sanitize(T value) {
        return checkNotNull(value);
    }
}
