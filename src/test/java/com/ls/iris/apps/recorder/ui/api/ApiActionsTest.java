/*
 * Starts the recorder's external API actions the way another app would, with an explicit component
 * and an optional string extra. Without the full-version purchase, each action stays open on a
 * protected screen whose buttons either open the store listing or just close it. With the
 * purchase, the actions start, tag, pause and stop a recording run by ServiceHost, and the result
 * is read back through the content provider. tearDown refunds all purchases so the next test
 * starts without the full version.
 */
package com.ls.iris.apps.recorder.ui.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.android.vending.billing.Purchases;
import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.ServiceHost;
import com.ls.iris.apps.recorder.provider.Recordings;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.engines.soundprocessing.RecordingMode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiActionsTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Purchases.refundAll();
    }

    /** Starts the action as another app would. */
    private static <T extends Activity> T call(Class<T> action, String extra, String value) {
        // The action is named by package and class, as an external caller must, so no in-app
        // shortcut is taken.
        Intent intent = new Intent().setClassName("com.ls.iris.apps.recorder", action.getName());
        // Passing a null extra name sends the intent with no extras at all.
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        return Robolectric.buildActivity(action, intent).setup().get();
    }

    @Test
    public void lockedActionsShowTheProtectedScreenAndItsButtons() {
        Activity start = call(ApiStartRecordAction.class, "extra.action.record.name", "Call");
        // A locked action does not finish and starts no service, so it only shows the protected
        // screen.
        assertFalse(start.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        start.findViewById(R.id.dialog_api_protected_action_button_playstore).performClick();
        // The store button opens the market URI for this package and then closes the screen.
        assertEquals("market://details?id=com.ls.iris.apps.recorder", shadowOf(start).getNextStartedActivity().getDataString());
        assertTrue(start.isFinishing());

        Activity stop = call(ApiStopRecordAction.class, null, null);
        stop.findViewById(R.id.dialog_api_protected_action_button_cancel).performClick();
        // Cancel only finishes the screen; no activity is started.
        assertNull(shadowOf(stop).getNextStartedActivity());
        assertTrue(stop.isFinishing());
    }

    @Test
    public void withTheFullVersionTheActionsDriveARealTake() throws Exception {
        Purchases.buy(AppSettings.FULL_VERSION_PRODUCT);
        ServiceHost host = new ServiceHost();

        // With the purchase, the start action hands off its work and finishes at once.
        assertTrue(call(ApiStartRecordAction.class, "extra.action.record.name", "Call").isFinishing());
        // The service runs for a while before the tag, so the tag is placed inside the take.
        host.run(1300);
        call(ApiPutTagAction.class, "extra.action.puttag.name", "Promise");
        call(ApiPauseRecordAction.class, null, null);
        host.run(100);
        assertEquals(RecordingMode.PAUSED, host.recorder.getRecordingState());
        call(ApiStopRecordAction.class, null, null);
        // Stopping is asynchronous, so the test waits for the recorder to be idle before querying
        // the recordings.
        host.awaitMode(RecordingMode.IDLE);

        Cursor recording = app.getContentResolver().query(Recordings.CONTENT_URI, new String[]{"_id", "recording_title"}, null, null, null);
        recording.moveToFirst();
        assertEquals("Call", recording.getString(1));
        // Tags are read through a URI built from the recording's _id, taken from column 0 of the
        // first row.
        Cursor tags = app.getContentResolver().query(Recordings.buildTagsUri(recording.getString(0)), new String[]{"tag_label"}, null, null, null);
        tags.moveToFirst();
        assertEquals("Promise", tags.getString(0));

        Activity open = call(ApiRecordActivity.class, null, null);
        // The open-app action starts RecordActivity and does no recording work itself.
        assertEquals(RecordActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    }
}
