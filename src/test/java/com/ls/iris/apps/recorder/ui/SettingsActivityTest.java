/*
 * Exercises the general settings screen through Robolectric as a user would, with no mocks of the
 * screen itself. Each test calls open() to build a resumed activity, looks up preference rows by
 * their string-resource keys in the tagged general fragment, and taps them. It then checks row
 * summaries, the dialogs and toasts shown, the activities started and the values written to the
 * default shared preferences. The helpers read the activity field, so they work only after open(),
 * and always against the most recently built screen.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.MemoryCard;
import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.Views;
import com.ls.iris.apps.recorder.utils.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public NewProcess newProcess = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(). A second call replaces it, so later helper calls act on the new screen and
     * not the old one.
     */
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // As the application does when it starts
        AppSettings.get(app);
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // rows exist when the helpers run.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private PreferenceFragment fragment() {
        // findFragmentByTag returns null unless a fragment was added under exactly this tag, and
        // every row lookup would then throw.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SettingsActivity.fragments.GeneralPreferenceFragment");
    }

    private Preference row(int keyId) {
        // Yields null for a key the fragment does not hold, which the tests use to check that a
        // row is hidden or removed.
        return fragment().findPreference(activity.getString(keyId));
    }

    private void tap(int keyId) {
        // The settle step lets work queued by the click finish, so the assertions that follow see
        // the result of the tap.
        Views.tap(fragment(), row(keyId));
        Views.settle();
    }

    private CharSequence latestDialogTitle() {
        // Reads the title of the most recently created AlertDialog. Call it only after a tap that
        // opens one, or the shadow lookup has no dialog to read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void formatQualityLedAndSyncRowsWorkAndGatesStayLocked() {
        open();
        // Defaults on first open are AAC at high quality, and the quality summary shows the rate
        // for that format.
        assertEquals("AAC", row(R.string.key_pref_audio_file_format).getSummary().toString());
        assertEquals("High (0.9 MB/min)", row(R.string.key_pref_sound_quality).getSummary().toString());
        // Without the MemoryCard shadow there is no external card, and the destination row is
        // absent.
        assertNull(row(R.string.key_pref_recording_destination));

        tap(R.string.key_pref_audio_file_format);
        // Item 1 is the second format in the list. Picking WAV changes the quality summary from
        // 0.9 to 5.0 MB/min and stores the lowercase value "wav".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Views.settle();
        assertEquals("WAV", row(R.string.key_pref_audio_file_format).getSummary().toString());
        assertEquals("High (5.0 MB/min)", row(R.string.key_pref_sound_quality).getSummary().toString());
        assertEquals("wav", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_pref_audio_file_format), null));

        tap(R.string.key_pref_sound_quality);
        // Sound quality is gated: the tap shows the full-version dialog instead of the choice
        // list.
        assertEquals(app.getText(R.string.full_version_required), latestDialogTitle());

        tap(R.string.key_pref_notification_led);
        // The default passed to getBoolean is true, so false here proves the tap stored an
        // explicit false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_pref_notification_led), true));

        tap(R.string.key_preference_sync);
        // The sync row only starts the sync screen, which the next-started-activity intent shows.
        assertEquals(SyncPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Reopened, the stored choices show
        open();
        // A fresh activity reads the stored "wav" back, so the choice outlives the screen.
        assertEquals("WAV", row(R.string.key_pref_audio_file_format).getSummary().toString());
    }

    @Test
    @Config(shadows = MemoryCard.class)
    public void withAMemoryCardTheStorageRowOffersItBehindTheFullVersion() {
        open();
        assertNotNull(row(R.string.key_pref_recording_destination));
        // With a card present, the row appears and its summary starts at device memory, but
        // choosing the card still needs the full version.
        assertEquals(app.getText(R.string.Device_memory), row(R.string.key_pref_recording_destination).getSummary());
        tap(R.string.key_pref_recording_destination);
        assertEquals(app.getText(R.string.full_version_required), latestDialogTitle());
    }

    @Test
    public void aPromoCodeIsCheckedAndTheRefusalBringsTheRowBack() {
        open();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after going offline.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection, so the promo tap only shows a
        // toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(R.string.key_pref_promo_code);
        assertEquals(app.getString(R.string.Internet_connection_is_required), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(R.string.key_pref_promo_code);
        // The server knows no features for this installation: the row returns and the code is asked for
        assertNotNull(row(R.string.key_pref_promo_code));
        // After the failed check, the progress row is gone and the plain promo row is back in its
        // place.
        assertNull(row(R.string.key_pref_promo_code_progress));
        AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getText(R.string.pref_title_promo_code), shadowOf(promo).getTitle());

        // An empty code is not sent
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Views.settle();
        // The row is still there and no check ran, because nothing was sent.
        assertNotNull(row(R.string.key_pref_promo_code));

        tap(R.string.key_pref_promo_code);
        promo = (AlertDialog) ShadowDialog.getLatestDialog();
        // A non-empty code is typed into the dialog's text field, so this time the positive button
        // submits it.
        Views.editTextIn(promo.getWindow().getDecorView()).setText("FREE2014");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Views.settle();
        assertEquals(app.getString(R.string.The_promo_code_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertNotNull(row(R.string.key_pref_promo_code));
        // The rejected code is not kept in AppSettings.
        assertNull(AppSettings.getInstance().getPromoCode());
    }
}
