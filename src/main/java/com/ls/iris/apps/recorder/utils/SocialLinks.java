/*
 * Sends the user out of the app for feedback or to its social pages, and shows the licence text in
 * a dialog. The page openers pass fixed web addresses to WebLauncher.openUrl, which logs instead
 * of failing when no app can show them; sendFeedback handles that case itself.
 */
package com.ls.iris.apps.recorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.common.util.WebLauncher;

/**
 * The app's pages elsewhere, its feedback address and its licences.
 */
public final class SocialLinks {

    private static final String FEEDBACK_EMAIL = "feedback@app.example";

    private SocialLinks() {
    }

    /**
     * Writes an e-mail to the feedback address, the offline way to send feedback.
     */
    public static void sendFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto URI is answered only by mail apps; the subject joins the
        // feedback label and the app name with a colon.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback) + ": " + activity.getString(R.string.app_name));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no mail app the trace is printed and the user sees nothing.
            e.printStackTrace();
        }
    }

    public static void openGooglePlus(Activity activity) {
        WebLauncher.openUrl(activity, "https://plus.google.com/+AppExample");
    }

    public static void openFacebook(Activity activity) {
        WebLauncher.openUrl(activity, "https://www.facebook.com/app.example");
    }

    public static void openTwitter(Activity activity) {
        WebLauncher.openUrl(activity, "https://twitter.com/app_example");
    }

    public static void showLicenses(Activity activity) {
        // A null listener on OK means the button only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.open_source_licenses)
                .setMessage(R.string.open_source_licenses_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
