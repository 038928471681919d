package com.ls.iris.apps.recorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ls.iris.common.util.WebLauncher;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * The app's page in the store, where it can be rated or its full version bought.
     */
    private static void openStorePage(Context context) {
        WebLauncher.openUrl(context, "market://details?id=" + context.getPackageName());
    }

    /**
     * Offers the full version: yes opens the store, no closes the dialog.
     */
    public static void showMessageDialog(final Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static void rateApp(Activity activity) {
        openStorePage(activity);
    }

    public static void showUpgradeDialog(Activity activity, int titleId, int messageId) {
        showMessageDialog(activity, titleId, messageId);
    }
}
