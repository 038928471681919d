/*
 * Sets a view's background on any API level.
 */
package com.ls.iris.common.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // View.setBackground exists only from API 16; older devices use setBackgroundDrawable,
        // hence the deprecation suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
