package com.ls.iris.apps.recorder.ui;

import android.os.AsyncTask;

/**
 * A background Google API call of AbstractGoogleApiPreferenceFragment, cancelled when the
 * fragment stops.
 */
abstract class GoogleApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
