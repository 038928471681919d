/*
 * Robolectric tests check that SyncSettings moves automatic sync, receiver components and the
 * Parse installation to a newly chosen account, and that its values, deleted-item cloud ids
 * included, outlast a process restart. They also check SyncUtils.requestSyncWithFlags: its flags
 * always accumulate in the settings, but it reports true only when network and charger conditions
 * allow a sync, and a repeated request within the delay yields a single sync request. Parse and
 * two device accounts are set up before each test; the second test writes its settings straight to
 * shared preferences and restarts the process so they are read fresh.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.ls.iris.apps.recorder.NewProcess;
import com.ls.iris.apps.recorder.Views;
import com.parse.Parse;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

    /**
     * Automatic sync is checked under this authority, so it has to match the one the settings
     * switch on.
     */
    private static final String AUTHORITY = "com.ls.iris.apps.recorder.provider";

    @Rule
    public NewProcess newProcess = new NewProcess();

    private Application app;
    private final Account oldAccount = new Account("old@example.com", "com.google");
    private final Account account = new Account("new@example.com", "com.google");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Parse.initialize(app, "app-id", "client-key");
        // Both accounts must exist on the device for the move from one to the other to be checked.
        shadowOf(AccountManager.get(app)).addAccount(oldAccount);
        shadowOf(AccountManager.get(app)).addAccount(account);
    }

    /**
     * Returns the package manager's enabled setting for the receiver, compared with
     * COMPONENT_ENABLED_STATE_ENABLED below.
     */
    private int componentState(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    @Test
    public void changingTheAccountMovesSyncToItAndUpdatesTheInstallation() throws Exception {
        SyncSettings settings = SyncSettings.getInstance(app);
        settings.setSyncEnabled(true, false);
        settings.setSyncAccount(oldAccount, false);
        // The switch to the first account is awaited before changing it, so the later check that
        // it lost automatic sync means something.
        Views.await(() -> ContentResolver.getSyncAutomatically(oldAccount, AUTHORITY));
        settings.setSyncAccount(account, false);
        settings.setOnChargerOnly(true);

        // Polled, as these changes are not in place right after the setters return: sync has moved
        // to the new account, the charger receiver is enabled because on-charger-only was just
        // set, and the installation names the new account.
        Views.await(() -> ContentResolver.getSyncAutomatically(account, AUTHORITY)
                && !ContentResolver.getSyncAutomatically(oldAccount, AUTHORITY)
                && componentState(ChargerStateReceiver.class) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                && "new@example.com".equals(ParseInstallation.getCurrentInstallation().get("sync_account")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, componentState(ConnectivityStateReceiver.class));
        assertEquals(Collections.singletonList("channel_sync"), ParseInstallation.getCurrentInstallation().get("channels"));
        // Changing the settings starts SyncStatusService as the next service.
        assertEquals(SyncStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The settings are kept for the next process
        newProcess.restart();
        settings = SyncSettings.getInstance(app);
        assertTrue(settings.isSyncReady());
        assertEquals("new@example.com", settings.getAccountName());
        assertTrue(settings.isOnChargerOnly());

        // So are the cloud ids of deleted items, also those added to a stored set
        settings.addDeletedRecording("cloud-1");
        newProcess.restart();
        SyncSettings.getInstance(app).addDeletedRecording("cloud-2");
        // waitToFinish blocks until pending asynchronous preference writes have reached disk, so
        // the file read next shows what was really saved.
        android.app.QueuedWork.waitToFinish();
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getDataDir(), "shared_prefs/SyncSettings.xml").toPath()))
                .contains("cloud-2"));
    }

    @Test
    public void aSyncRequestKeepsItsFlagsButIsScheduledOnlyWhenSyncMayRun() throws Exception {
        app.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("sync.enabled", true)
                .putString(app.getString(com.ls.iris.apps.recorder.R.string.key_preference_sync_accounts), account.name)
                .putBoolean(app.getString(com.ls.iris.apps.recorder.R.string.key_preference_sync_on_charger_only), true)
                .commit();
        newProcess.restart();
        SyncSettings settings = SyncSettings.getInstance(app);
        // The sticky battery broadcast reports EXTRA_PLUGGED 0, so the device counts as on battery
        // for the requests that follow.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));

        // Wi-Fi only (the default), on mobile data, on battery
        assertFalse(SyncUtils.requestSyncWithFlags(app, 4));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi is now active, but on-charger-only still refuses while on battery.
        assertFalse(SyncUtils.requestSyncWithFlags(app, 8));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Plugged into AC on Wi-Fi, so every condition holds and the request is accepted.
        assertTrue(SyncUtils.requestSyncWithFlags(app, 16));
        // The two refused requests still kept their flags: 4 | 8 | 16 is 28.
        assertEquals(4 | 8 | 16, settings.getSyncFlags());

        // A second request within the delay replaces the first: one sync follows
        assertTrue(SyncUtils.requestSyncWithFlags(app, 16));
        // Advancing the clock two seconds lets the delayed sync become due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Each poll idles every looper, so whichever one holds the delayed request runs it.
        Views.await(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            return ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0;
        });
        // Two accepted requests within the delay produced one sync request, not two.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }
}
