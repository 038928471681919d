/*
 * Runs recording through RecordingController against a ServiceHost and checks how a take ends when
 * nobody presses stop, or when stop races a paused writer. Each test starts a take and then waits
 * on host.awaitMode for the recorder to reach a mode. The outcome is then read from the recordings
 * directory, the provider's row count and the broadcast recorder states. The NewProcess rule is
 * applied to every test.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.Application;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.utils.RecordingController;
import com.ls.iris.common.Environment;
import com.ls.iris.engines.soundprocessing.RecordingMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundProcessingServiceTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts every row in the recordings table; the tests use it to see whether a take was saved
     * to the library.
     */
    private int libraryCount() {
        return app.getContentResolver().query(Recordings.CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void aMicrophoneThatHearsNothingStopsAndDropsTheTake() throws Exception {
        ServiceHost host = new ServiceHost();
        // The silent microphone set here must make the recorder stop itself and discard the take,
        // unlike the low-storage case below, which keeps it.
        ServiceHost.hearTone(false);
        RecordingController.start(app, "test", null);
        // After 500 ms the take is still recording, so the silence check does not end it at once.
        host.run(500);
        assertEquals(RecordingMode.RECORDING, host.recorder.getRecordingState());

        // Both the finished file and its .rec working file must be gone. No library row may be
        // added, and only RECORDING then IDLE may have been broadcast.
        host.awaitMode(RecordingMode.IDLE);
        File dir = Environment.getDeviceStorage().getRecordingsDir();
        assertFalse(new File(dir, "Recording 1.aac").exists());
        assertFalse(new File(dir, "Recording 1.aac.rec").exists());
        assertEquals(0, libraryCount());
        assertTrue(shadowOf(host.recorder).isStoppedBySelf());
        assertEquals(java.util.Arrays.asList(RecordingMode.RECORDING, RecordingMode.IDLE), host.broadcastStates());
    }

    @Test
    public void aStopThatNotifiesBeforeThePausedWriterWaitsStillEndsTheTake() throws Exception {
        ServiceHost host = new ServiceHost();
        RecordingController.start(app, "test", null);
        host.awaitMode(RecordingMode.RECORDING);
        // The recorder's writer thread and its lock are reached by the private field names
        // dataListener and pauseLock, so renaming either field breaks this test.
        Thread writer = ReflectionHelpers.getField(host.recorder, "dataListener");
        // Holding the writer's pause lock keeps it between seeing PAUSED and its wait
        synchronized (ReflectionHelpers.getField(writer, "pauseLock")) {
            RecordingController.pause(app, "test");
            host.deliver();
            // Polls up to 300 times 10 ms, about 3 seconds, until the writer is BLOCKED on the
            // held lock, meaning it has seen the pause but has not yet started waiting.
            for (int i = 0; i < 300 && writer.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(10);
            }
            // The stop is sent while the lock is still held, so its notification comes before the
            // writer waits; the take must still finish with a file and one library row.
            RecordingController.stop(app, "test");
            host.deliver();
        }
        host.awaitMode(RecordingMode.IDLE);
        assertTrue(new File(Environment.getDeviceStorage().getRecordingsDir(), "Recording 1.aac").exists());
        assertEquals(1, libraryCount());
    }

    @Test
    public void aStorageRunningOutOfSpaceStopsAndKeepsTheTake() throws Exception {
        ServiceHost host = new ServiceHost();
        // Under 10 MB free
        ShadowStatFs.registerStats(Environment.getDeviceStorage().getRecordingsDir(), 1000, 100, 100);
        RecordingController.start(app, "test", "Lecture");
        host.awaitMode(RecordingMode.RECORDING);
        // No stop is sent between these waits, so the storage check alone must end the take.
        host.awaitMode(RecordingMode.IDLE);

        // Unlike the silent case, the file is kept and appears in the library.
        assertTrue(new File(Environment.getDeviceStorage().getRecordingsDir(), "Recording 1.aac").exists());
        assertEquals(1, libraryCount());
    }
}
