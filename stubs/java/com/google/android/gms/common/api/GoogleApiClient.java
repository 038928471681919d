// Stand-in for Google Play services: the API client, its builder and its listeners.
// Connecting succeeds for an account the device has and fails, without resolution, for any other.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

/**
 * Unlike the real client, this stub contacts no service: connect only checks that AccountManager
 * lists a Google account of the set name, then calls onConnected with null, or else reports
 * SIGN_IN_FAILED, whose result never has a resolution.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private String accountName;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failureListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /**
         * The API, like the scope below, is ignored here; the real builder records both for the
         * client.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failureListener) {
            this.failureListener = failureListener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext(), accountName, callbacks, failureListener);
        }
    }

    private final Context context;
    private final String accountName;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failureListener;
    private boolean connecting;
    private boolean connected;

    public Context getContext() {
        return context;
    }

    public String getAccountName() {
        return accountName;
    }

    GoogleApiClient(Context context, String accountName, ConnectionCallbacks callbacks, OnConnectionFailedListener failureListener) {
        this.context = context;
        this.accountName = accountName;
        this.callbacks = callbacks;
        this.failureListener = failureListener;
    }

    /**
     * Connects; the outcome arrives on the main thread.
     */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (GoogleAuthUtil.hasAccount(context, accountName)) {
                    connected = true;
                    if (callbacks != null) {
                        callbacks.onConnected(null);
                    }
                } else if (failureListener != null) {
                    failureListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
