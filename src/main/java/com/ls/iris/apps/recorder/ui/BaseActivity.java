/*
 * A base activity shared by the app's screens. onCreate forces portrait when a resource flag asks
 * for it, loads AppSettings, routes the volume keys to the music stream and registers a local
 * broadcast receiver for toasts. That receiver lets code holding only a LocalBroadcastManager show
 * a toast through showToast. Lifecycle hooks report back presses, starts, stops and screen names
 * to ActionLogger.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;

public class BaseActivity extends Activity {

    /**
     * The action and extra pair that connects showToast to toastReceiver.
     */
    private static final String ACTION_BROADCAST_TOAST = "BaseActivity.action.ACTION_BROADCAST_TOAST";
    private static final String EXTRA_TOAST_TEXT = "BaseActivity.extras.EXTRA_TOAST_TEXT";

    private AppSettings settings;

    /**
     * Each live instance registers its own receiver from onCreate to onDestroy. With two
     * BaseActivity instances alive, one broadcast shows the toast twice.
     */
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (ACTION_BROADCAST_TOAST.equals(intent.getAction())) {

                CharSequence text = intent.getCharSequenceExtra(EXTRA_TOAST_TEXT);
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Static, so it works without an activity reference. Delivery reaches only receivers
     * registered with the same manager.
     */
    public static void showToast(LocalBroadcastManager broadcastManager, CharSequence text) {

        Intent intent = new Intent(ACTION_BROADCAST_TOAST);
        intent.putExtra(EXTRA_TOAST_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Collects the intent's data uri and extras into a bundle.
     */
    protected final Bundle intentToBundle(Intent intent) {

        Bundle bundle = new Bundle();

        if (intent != null) {
            //Intent hold views uri passed with data
            Uri uri = intent.getData();
            if (uri != null) {
                // The data URI is stored first under "_uri". Extras are copied after it, so an
                // extra that is also named "_uri" overwrites the URI.
                bundle.putParcelable("_uri", uri);
            }
            //All other things will be passed as new intent extras
            if (intent.getExtras() != null) {
                bundle.putAll(intent.getExtras());
            }
        }

        return bundle;
    }

    public AppSettings getSettings() {

        // Null until onCreate has run.
        return settings;
    }

    @Override
    public void onBackPressed() {

        ActionLogger.logNavigation("Back");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set up activity orientation
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        settings = AppSettings.getInstance(this);

        // Set volume control to STREAM_MUSIC, instead of phone ringing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Paired with the unregister call in onDestroy, so the receiver never outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, new IntentFilter(ACTION_BROADCAST_TOAST));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {

        super.onStart();

        ActionLogger.activityStart(this);
        // Logs the runtime subclass's simple name, for example "AboutActivity", so each subclass
        // is reported under its own name.
        ActionLogger.logScreen(getClass().getSimpleName());

        if (!settings.isConfigured()) {
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        ActionLogger.activityStop(this);
    }
}
