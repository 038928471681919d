/*
 * Holds a single public static byte array named key.
 */
package com.ls.iris.apps.recorder;

public final class KeyData {
    public static final byte[] key = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
}
