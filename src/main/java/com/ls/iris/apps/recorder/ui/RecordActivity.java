/*
 * Sends start, pause, stop and tag requests to the sound processing service and mirrors the mode
 * the service reports back. While started, the activity binds to the service and registers as its
 * callback and tag listener. startRecording then sets the button state, the enabled controls and
 * the elapsed-time clock, and the tag callbacks keep a count on the tag button. onStop detaches
 * both listeners before unbinding.
 */
package com.ls.iris.apps.recorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.ui.view.MediaButton;
import com.ls.iris.apps.recorder.ui.view.MediaState;
import com.ls.iris.apps.recorder.utils.RecordingController;
import com.ls.iris.engines.soundprocessing.RecordingMode;
import com.ls.iris.engines.soundprocessing.ServiceCallback;
import com.ls.iris.engines.soundprocessing.SoundProcessingServiceBase;
import com.ls.iris.engines.soundprocessing.StopCause;
import com.ls.iris.engines.soundprocessing.TagListener;
import com.ls.iris.engines.soundprocessing.recorder.file.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;

/**
 * The recorder: record, pause and resume on one button that shows the elapsed time, stop, and add
 * a tag. It follows the recording service it is bound to.
 */
public final class RecordActivity extends BaseActivity implements View.OnClickListener, ServiceCallback, TagListener {

    /**
     * Read only by this screen, but record copies it into the service intent along with every
     * other extra.
     */
    private static final String EXTRA_CATEGORY_COLOR = "RecordActivity.extras.CATEGORY_COLOR";
    private static final String SOURCE = "RecordActivity";
    private static final int REQUEST_PERMISSIONS = 1;

    private MediaButton recordButton;
    private Button stopButton;
    private Button tagButton;
    private SoundProcessingServiceBase service;
    /**
     * Stays IDLE until the service first reports a mode, and decides whether the record button
     * pauses or starts.
     */
    private RecordingMode mode = RecordingMode.IDLE;
    /**
     * Start of the elapsed time on the elapsedRealtime clock, as the service reports it.
     */
    private long timestamp;
    private int tagCount;
    private final Handler clock = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since timestamp, truncated: 2,500 ms elapsed shows 2, and 61,000 ms
            // shows 61.
            recordButton.setTime((SystemClock.elapsedRealtime() - timestamp) / 1000);
            clock.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SoundProcessingServiceBase.LocalBinder) binder).getService();
            service.setServiceCallback(RecordActivity.this);
            service.setTagListener(RecordActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only if the service's process goes away; onStop clears the field itself on an
            // ordinary unbind.
            service = null;
        }
    };

    /**
     * Opens the recorder; its takes go into the category (-1 for none) and are starred if asked.
     */
    public static void start(Activity activity, long categoryId, int categoryColor, boolean starred) {
        Intent intent = new Intent(activity, RecordActivity.class);
        intent.putExtra(RecordingController.EXTRA_CATEGORY, categoryId);
        intent.putExtra(EXTRA_CATEGORY_COLOR, categoryColor);
        intent.putExtra(RecordingController.EXTRA_IS_STARRED, starred);
        activity.startActivity(intent);
    }

    /**
     * Asks for the microphone and the storage first, if they are not granted yet.
     */
    private boolean canRecord() {
        // Below API 23 the check always passes. Both permissions are requested together even when
        // only one is missing, and recording continues from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
            return false;
        }
        return true;
    }

    private void record() {
        // Passes the starting intent's extras, such as the category id and starred flag from
        // start, on to the service.
        Intent intent = SoundProcessingService.intentWithSource(this, SoundProcessingServiceBase.ACTION_START, SOURCE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == recordButton) {
            // Pauses while recording; in any other mode the same button sends the start request
            // after the permission check.
            if (mode == RecordingMode.RECORDING) {
                RecordingController.pause(this, SOURCE);
            } else if (canRecord()) {
                record();
            }
        } else if (view == stopButton) {
            RecordingController.stop(this, SOURCE);
        } else if (view == tagButton) {
            RecordingController.addTag(this, SOURCE, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // A single denied permission ends this without recording, and a new tap asks again.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            record();
        }
    }

    @Override
    public void startRecording(RecordingMode recordingMode, StopCause stopCause, RecordingFile file, Bundle state, long timestamp) {
        mode = recordingMode;
        this.timestamp = timestamp;
        // Removing any pending tick first keeps at most one tick loop running, whatever mode
        // arrives.
        clock.removeCallbacks(tick);
        switch (recordingMode) {
            case RECORDING:
                recordButton.setState(MediaState.RUNNING);
                // Shows the time at once; the tick then reposts itself every second.
                tick.run();
                break;
            case PAUSED:
                recordButton.setState(MediaState.PAUSED);
                // Computed once with no tick, so the shown time stays fixed while paused.
                recordButton.setTime((SystemClock.elapsedRealtime() - timestamp) / 1000);
                break;
            default:
                recordButton.setState(MediaState.INITIAL);
                recordButton.setTime(0);
                break;
        }
        // Stop and tag are enabled only for a non-idle mode, that is, a take in progress.
        stopButton.setEnabled(recordingMode != RecordingMode.IDLE);
        tagButton.setEnabled(recordingMode != RecordingMode.IDLE);
    }

    /**
     * The screen neither monitors the microphone nor saves quietly: a saved take is announced.
     */
    @Override
    public boolean shouldStart() {
        return false;
    }

    @Override
    public void onReplayProgress(int progressPercent, long secondsRemaining) {
    }

    @Override
    public void onTagAdded(Tag tag) {
        // Counts the tags added since the last stop, across pauses; for example, the third tag
        // shows 3 on the button.
        tagCount++;
        tagButton.setText(getString(R.string.add_tag_d, tagCount));
    }

    @Override
    public void onStopped() {
        tagCount = 0;
        tagButton.setText(R.string.add_tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        recordButton = (MediaButton) findViewById(R.id.activity_record_mediabutton);
        stopButton = (Button) findViewById(R.id.activity_record_button_stop);
        tagButton = (Button) findViewById(R.id.activity_record_button_tag);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        // Stays disabled until startRecording reports a non-idle mode.
        stopButton.setEnabled(false);
        tagButton.setEnabled(false);
        int categoryColor = getIntent().getIntExtra(EXTRA_CATEGORY_COLOR, 0);
        // 0 means no category, so the default background stays.
        if (categoryColor != 0) {
            findViewById(android.R.id.content).setBackgroundColor(categoryColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. Binding here and unbinding in onStop
        // keep the two calls paired.
        bindService(SoundProcessingService.intentForService(this), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        clock.removeCallbacks(tick);
        if (service != null) {
            // The listeners are detached by hand because unbinding does not call
            // onServiceDisconnected, and the service would otherwise keep calling this activity.
            service.setServiceCallback(null);
            service.setTagListener(null);
            service = null;
        }
        unbindService(connection);
        super.onStop();
    }
}
