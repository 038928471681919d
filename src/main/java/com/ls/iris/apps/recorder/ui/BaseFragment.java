package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.Fragment;

import com.ls.iris.common.Environment;

/**
 * A screen part that may change the library.
 */
public class BaseFragment extends Fragment {

    /**
     * True while the storage that holds the recordings is mounted read-only, so nothing on it can
     * be renamed or deleted.
     */
    protected boolean isReadOnly() {
        Activity activity = getActivity();
        return activity != null && android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                android.os.Environment.getExternalStorageState(Environment.getRecordingVolume(activity).getRecordingsDir()));
    }
}
