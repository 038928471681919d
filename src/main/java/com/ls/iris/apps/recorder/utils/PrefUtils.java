package com.ls.iris.apps.recorder.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Small values kept in the default shared preferences.
 */
public final class PrefUtils {

    /**
     * Stored when no category is selected: the list shows all categories.
     */
    public static final long NO_CATEGORY_SELECTED = -100L;

    private static final String KEY_SELECTED_CATEGORY_ID = "selected_category_id";

    private PrefUtils() {
    }

    public static long getSelectedCategoryId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_SELECTED_CATEGORY_ID, NO_CATEGORY_SELECTED);
    }

    public static void setSelectedCategoryId(Context context, long categoryId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_SELECTED_CATEGORY_ID, categoryId).commit();
    }
}
