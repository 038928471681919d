package com.ls.iris.common.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops characters that are not allowed in file names: / \ : * ? " < > | and control characters.
 */
public class FileNameInputFilter implements InputFilter {

    private static final String ILLEGAL = "/\\:*?\"<>|";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= 0x20 && c != 0x7f && ILLEGAL.indexOf(c) < 0) {
                kept.append(c);
            }
        }
        // null keeps the input as typed
        return kept.length() == end - start ? null : kept.toString();
    }
}
