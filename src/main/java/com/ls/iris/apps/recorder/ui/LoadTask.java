package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ls.iris.common.util.Logger;
import com.ls.iris.common.util.NetworkUtils;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Checks that the source can be played, then starts playing it. A local file must exist and be
 * readable. A Drive link must answer with the token in the headers: 404 means the file is gone,
 * any other failure status is an HttpResponseException, and no network is a NetworkException.
 * A failure goes to the fragment's handleDataSourceError.
 */
final class LoadTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = Logger.makeTag(LoadTask.class);
    private static final int TIMEOUT_MILLIS = 15000;

    private final PlayerFragment fragment;
    private final Uri uri;
    private final HashMap<String, String> headers;
    private final Context context;

    LoadTask(PlayerFragment fragment, Uri uri, String authToken) {
        this.fragment = fragment;
        this.uri = uri;
        if (authToken != null) {
            headers = new HashMap<>(1);
            headers.put("Authorization", "Bearer " + authToken);
        } else {
            headers = null;
        }
        Activity activity = fragment.getActivity();
        context = activity != null ? activity.getApplicationContext() : null;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            File file = new File(uri.getPath());
            return file.isFile() && file.canRead() ? null : new FileNotFoundException(file.getPath());
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            // Left to the player
            return null;
        }
        if (context == null) {
            return null;
        }
        if (!NetworkUtils.isConnected(context)) {
            return new NetworkException();
        }
        try {
            return checkLink();
        } catch (IOException e) {
            Logger.d(TAG, "Source check failed: " + e);
            return NetworkUtils.isConnected(context) ? e : new NetworkException();
        }
    }

    /**
     * Asks for the first byte only; the answer's status is all that is needed.
     */
    private Exception checkLink() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Range", "bytes=0-0");
            if (headers != null) {
                for (String name : headers.keySet()) {
                    connection.setRequestProperty(name, headers.get(name));
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpStatus.SC_NOT_FOUND) {
                return new FileNotFoundException(Integer.toString(HttpStatus.SC_NOT_FOUND));
            }
            if (status < 200 || status >= 300) {
                return new HttpResponseException(status, connection.getResponseMessage());
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (fragment.getActivity() == null) {
            return;
        }
        if (error != null) {
            fragment.handleDataSourceError(error);
        } else {
            fragment.headers = headers;
            fragment.playFromStart();
        }
    }
}
