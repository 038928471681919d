/*
 * Builds the About screen: the app version, underlined link-style texts, a logo and three social
 * buttons, all wired in initViews to this activity as the single click listener. onClick
 * dispatches on the view id to one small helper per target. Each helper first records the click
 * name with ActionLogger, then hands off to a utility or to the UserVoice SDK. Network
 * availability is checked twice. At setup it decides whether the idea link is shown at all. At
 * click time it decides how feedback is sent.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.DialogUtils;
import com.ls.iris.common.util.NetworkUtils;
import com.ls.iris.apps.recorder.utils.SocialLinks;
import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.WebLauncher;
import com.uservoice.uservoicesdk.UserVoice;

public final class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Wraps a string resource in a SpannableString with one underline span across its whole
     * length, so a plain TextView reads like a link. SPAN_INCLUSIVE_INCLUSIVE makes the span also
     * cover text later inserted at either end.
     */
    private CharSequence createUnderlinedText(final int stringId) {

        Spannable s = new SpannableString(getText(stringId));
        s.setSpan(new UnderlineSpan(), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return s;
    }

    private void initViews() {

        findViewById(R.id.activity_about_image_logo).setOnClickListener(this);

        TextView textVersion = (TextView)findViewById(R.id.activity_about_text_version);
        // The version comes from this package's own PackageInfo; getString formats versionName
        // into the Version_ resource. If the lookup throws, the version line is hidden rather than
        // left showing the layout's default text.
        PackageInfo pi;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            textVersion.setText(getString(R.string.Version_, pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            textVersion.setVisibility(View.GONE);
        }

        TextView textRateUs = (TextView)findViewById(R.id.activity_about_text_rate);
        textRateUs.setText(createUnderlinedText(R.string.rate_us_on_google_play));
        textRateUs.setOnClickListener(this);

        TextView textFeedback = (TextView)findViewById(R.id.activity_about_text_feedback);
        textFeedback.setText(createUnderlinedText(R.string.feedback));
        textFeedback.setOnClickListener(this);

        TextView textIdea = (TextView)findViewById(R.id.activity_about_text_idea);

        // Connectivity is checked once, while the views are built. If offline, the idea link is
        // hidden and gets no listener, and it stays hidden until the views are rebuilt.
        if (NetworkUtils.isNetworkAvailable(this)) {

            textIdea.setText(createUnderlinedText(R.string.Post_an_idea));
            textIdea.setOnClickListener(this);
        }
        else
            textIdea.setVisibility(View.GONE);

        // The three social buttons keep their layout appearance and only get the shared listener.
        findViewById(R.id.activity_about_btn_social_plus).setOnClickListener(this);
        findViewById(R.id.activity_about_btn_social_facebook).setOnClickListener(this);
        findViewById(R.id.activity_about_btn_social_twitter).setOnClickListener(this);

        TextView textLicenses = (TextView)findViewById(R.id.activity_about_text_licenses);
        textLicenses.setText(createUnderlinedText(R.string.open_source_licenses));
        textLicenses.setOnClickListener(this);
    }

    private void openWebsite() {

        ActionLogger.logClick("Website");
        WebLauncher.openUrl(this, "http://app.example");
    }

    private void rateUs() {

        ActionLogger.logClick("Rate us");
        DialogUtils.rateApp(this);
    }

    private void sendFeedback() {

        ActionLogger.logClick("Feedback");

        // Checked at click time. Online opens the UserVoice contact form; offline falls back to
        // SocialLinks.sendFeedback.
        if (NetworkUtils.isNetworkAvailable(this))
            UserVoice.launchContactUs(this);
        else {
            SocialLinks.sendFeedback(this);
        }
    }

    private void postIdea() {

        ActionLogger.logClick("Idea");
        // No connectivity check here. This path relies on the idea link having been hidden in
        // initViews when the device was offline.
        UserVoice.launchPostIdea(this);
    }

    private void openGooglePlus() {

        ActionLogger.logClick("Google Plus");
        SocialLinks.openGooglePlus(this);
    }

    private void openFacebook() {

        ActionLogger.logClick("Facebook");
        SocialLinks.openFacebook(this);
    }

    private void openTwitter() {

        ActionLogger.logClick("Twitter");
        SocialLinks.openTwitter(this);
    }

    private void openLicenses() {

        ActionLogger.logClick("Open source licenses");
        SocialLinks.showLicenses(this);
    }

    /**
     * Every view registered in initViews is routed here by id, and an id with no case is only
     * logged. Making a new view clickable needs both a registration in initViews and a case here.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.activity_about_image_logo:
                openWebsite();
                break;

            case R.id.activity_about_text_rate:
                rateUs();
                break;

            case R.id.activity_about_text_feedback:
                sendFeedback();
                break;

            case R.id.activity_about_text_idea:
                postIdea();
                break;

            case R.id.activity_about_btn_social_plus:
                openGooglePlus();
                break;

            case R.id.activity_about_btn_social_facebook:
                openFacebook();
                break;

            case R.id.activity_about_btn_social_twitter:
                openTwitter();
                break;

            case R.id.activity_about_text_licenses:
                openLicenses();
                break;

            default:
                Logger.log("AboutActivity", "Unhandled button click: " + view.getId());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs BaseActivity's setup first. The layout must be set before initViews,
        // because every findViewById there needs the inflated views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up arrow enabled in onCreate arrives here as android.R.id.home, and NavUtils
                // navigates to this activity's declared parent.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
