package com.ls.iris.common;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * The storage volumes of the device and the one chosen for recordings. The device volume is the
 * primary external storage; the memory card is the app's own directory on the first secondary
 * volume (the only place on a card an app may write since Android 4.4).
 */
public final class Environment {

    private static final String KEY_RECORDING_VOLUME = "environment.recording_volume";

    private static Context appContext;

    private Environment() {
    }

    /** Called by ActivityMonitorApplication.onCreate: the static queries below need a context. */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static Context context() {
        if (appContext == null) {
            throw new IllegalStateException("Environment is not initialised: the Application must extend ActivityMonitorApplication");
        }
        return appContext;
    }

    /** The application's label: the same on every device of an account, so it names the shared sync folder. */
    public static String getName() {
        Context context = context();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static StorageVolume getDeviceStorage() {
        return new StorageVolume(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** Null when no memory card is mounted. */
    public static StorageVolume getMemoryCardStorage() {
        File[] dirs = ContextCompat.getExternalFilesDirs(context(), null);
        // Index 0 is the primary (device) volume; an unmounted volume gives null
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                return new StorageVolume(dirs[i].getAbsolutePath());
            }
        }
        return null;
    }

    public static boolean isMultiStorage() {
        return getMemoryCardStorage() != null;
    }

    /** The volume holding path (its root or anything below it), or null if none does. */
    public static StorageVolume findVolume(CharSequence path) {
        String target = path.toString();
        StorageVolume card = getMemoryCardStorage();
        if (card != null && contains(card, target)) {
            return card;
        }
        StorageVolume device = getDeviceStorage();
        return contains(device, target) ? device : null;
    }

    private static boolean contains(StorageVolume volume, String path) {
        return path.equals(volume.getPath()) || path.startsWith(volume.getPath() + File.separator);
    }

    /** The stored choice while that volume is present, else device storage. */
    public static StorageVolume getRecordingVolume(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_RECORDING_VOLUME, null);
        StorageVolume volume = (path != null) ? findVolume(path) : null;
        return (volume != null) ? volume : getDeviceStorage();
    }

    public static void setRecordingVolume(Context context, StorageVolume volume) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_RECORDING_VOLUME, volume.getPath()).apply();
    }
}
