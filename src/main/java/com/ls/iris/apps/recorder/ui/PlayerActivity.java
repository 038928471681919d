package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * Hosts PlayerFragment for the recording named by the intent's data URI
 * (content://com.ls.iris.apps.recorder.provider/recordings/&lt;id&gt;). The intent also serves as the
 * playback notification's content intent, so it holds everything the screen needs.
 */
public final class PlayerActivity extends BaseActivity implements PlayerCallbacks {

    public static final String EXTRA_CATEGORY_NAME = "com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_NAME";
    public static final String EXTRA_CATEGORY_COLOR = "com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_COLOR";

    private static final String FRAGMENT_TAG = "PlayerActivity.fragments.PlayerFragment";

    /**
     * @param categoryColor 0 for a recording without a category
     */
    public static void start(Activity activity, Uri recordingUri, String categoryName, int categoryColor) {
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.setData(recordingUri);
        intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
        intent.putExtra(EXTRA_CATEGORY_COLOR, categoryColor);
        activity.startActivity(intent);
    }

    /**
     * Leaving through Back or Up stops playback; leaving any other way (Home) keeps it playing in
     * the background.
     */
    private void stopPlayingOnLeave() {
        PlayerFragment fragment = (PlayerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.setStopOnLeave(true);
        }
    }

    @Override
    public void onBackPressed() {
        stopPlayingOnLeave();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the saved state
        if (savedInstanceState == null) {
            Bundle args = intentToBundle(getIntent());
            args.putParcelable(PlayerFragment.EXTRA_MEDIA_URI, getIntent().getData());
            PlayerFragment fragment = new PlayerFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                stopPlayingOnLeave();
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTitleLoaded(String title) {
        setTitle(title);
    }
}
