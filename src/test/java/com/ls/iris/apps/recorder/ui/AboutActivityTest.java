/*
 * Robolectric tests check the about screen: its version text and underlined rate link, the target
 * each tap opens, and how feedback and idea links depend on connectivity. Online, feedback and
 * ideas start no activity and show a dialog instead. Offline, the idea link is gone and feedback
 * becomes a mailto SENDTO intent. tap clicks a view and returns the next started activity, or null
 * when only a dialog appears; dialogMessage reads that dialog.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private AboutActivity activity;

    /**
     * getNextStartedActivity also removes the intent it returns, so each tap is checked against
     * its own intent only.
     */
    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private CharSequence dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void showsVersionAndLinksAndEachTapOpensItsTarget() {
        // setup runs the activity through create, start and resume before any view is read.
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.activity_about_text_version)).getText().toString());
        Spanned rate = (Spanned) ((TextView) activity.findViewById(R.id.activity_about_text_rate)).getText();
        // Exactly one underline span on the rate text.
        assertEquals(1, rate.getSpans(0, rate.length(), UnderlineSpan.class).length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_about_text_idea).getVisibility());

        assertEquals("http://app.example", tap(R.id.activity_about_image_logo).getDataString());
        assertEquals("market://details?id=com.ls.iris.apps.recorder", tap(R.id.activity_about_text_rate).getDataString());
        assertTrue(tap(R.id.activity_about_btn_social_plus).getDataString().startsWith("https://plus.google.com/"));
        assertTrue(tap(R.id.activity_about_btn_social_facebook).getDataString().startsWith("https://www.facebook.com/"));
        assertTrue(tap(R.id.activity_about_btn_social_twitter).getDataString().startsWith("https://twitter.com/"));

        // Online, feedback and ideas go to the feedback portal (its stand-in), not to e-mail
        assertNull(tap(R.id.activity_about_text_feedback));
        assertEquals("The feedback portal is not available in this build.", dialogMessage().toString());
        assertNull(tap(R.id.activity_about_text_idea));

        // Licenses also start no activity; they show their text in a dialog.
        assertNull(tap(R.id.activity_about_text_licenses));
        assertEquals(activity.getText(R.string.open_source_licenses_text).toString(), dialogMessage().toString());
    }

    @Test
    public void offlineHidesTheIdeaLinkAndSendsFeedbackByEmail() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the device offline before the activity is built, since the
        // links are set up when it is created.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.activity_about_text_idea).getVisibility());
        Intent mail = tap(R.id.activity_about_text_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app.example", mail.getDataString());
    }
}
