package com.ls.iris.common.util;

import java.util.ArrayList;
import java.util.Arrays;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static <T> ArrayList<T> toArrayList(T[] array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    /**
     * Copies src into the start of dst; an element that dst cannot hold throws ArrayStoreException.
     */
    public static void copyInto(Object[] src, Object[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }
}
