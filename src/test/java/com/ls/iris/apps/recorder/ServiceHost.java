package com.ls.iris.apps.recorder;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.common.Environment;
import com.ls.iris.engines.soundprocessing.RecordingMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the recorder under Robolectric: a microphone that hears a tone in
 * real time, free space on the storage, the permissions granted, and the system delivering
 * started service intents and binding screens to the recording service.
 */
public final class ServiceHost {

    public final SoundProcessingService recorder;
    private final Application app;

    public ServiceHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDeviceStorage().getRecordingsDir(), 1 << 20, 1 << 20, 1 << 20);
        hearTone(true);
        recorder = Robolectric.buildService(SoundProcessingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundProcessingService.class), recorder.onBind(null));
    }

    /**
     * A 440 Hz tone, delivered as fast as a real microphone would; without it, nothing is heard.
     */
    public static void hearTone(final boolean tone) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                if (!tone) {
                    return 0;
                }
                int rate = record.getSampleRate();
                buffer.order(ByteOrder.nativeOrder());
                for (int i = 0; i + 1 < size; i += 2, frame++) {
                    buffer.putShort(i, (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate)));
                }
                try {
                    Thread.sleep(size * 1000L / 2 / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Hands the started service intents to their services, and runs the main thread's work.
     */
    public void deliver() {
        runStartedServices(intent -> {
            if (intent.getComponent().getClassName().equals(SoundProcessingService.class.getName())) {
                recorder.onStartCommand(intent, 0, 1);
            }
        });
    }

    /**
     * The system's part for started services: an IntentService handles its intent, any other
     * service's intent goes to other.
     */
    public static void runStartedServices(Consumer<Intent> other) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    other.accept(intent);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The system's part for started services, with any other service's intent dropped.
     */
    public static void runStartedServices() {
        runStartedServices(intent -> { });
    }

    /**
     * Lets time pass while the service works, delivering what it starts.
     */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            deliver();
            Thread.sleep(20);
        }
        deliver();
    }

    /**
     * Taps a view of the screen, as the user would, and lets the service work on it.
     */
    public void tap(android.app.Activity activity, int id) throws InterruptedException {
        android.view.View view = activity.findViewById(id);
        if (view instanceof com.ls.iris.apps.recorder.ui.view.MediaButton) {
            // The button's icon takes the taps
            android.view.ViewGroup button = (android.view.ViewGroup) view;
            for (int i = 0; i < button.getChildCount(); i++) {
                if (button.getChildAt(i).hasOnClickListeners()) {
                    view = button.getChildAt(i);
                }
            }
        }
        view.performClick();
        run(50);
    }

    /**
     * The states that the recording state broadcasts have carried, in order.
     */
    public List<Object> broadcastStates() {
        List<Object> states = new ArrayList<Object>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ls.iris.apps.recorder.ACTION_RECORDING_STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getSerializableExtra("extra.recording.state"));
            }
        }
        return states;
    }

    public void awaitMode(RecordingMode mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (recorder.getRecordingState() != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Recording never became " + mode);
            }
            run(20);
        }
        // The take is saved after the mode is back to idle
        run(100);
    }
}
