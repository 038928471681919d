// Stand-in for Google Play services: the API client (GoogleApiClient), under the name the app calls.
// Connecting succeeds for an account the device has and fails, without resolution, for any other.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class k {

    private final Context context;
    private final String accountName;
    private final m callbacks;
    private final n failureListener;
    private boolean connecting;
    private boolean connected;

    public Context getContext() {
        return context;
    }

    public String getAccountName() {
        return accountName;
    }

    k(Context context, String accountName, m callbacks, n failureListener) {
        this.context = context;
        this.accountName = accountName;
        this.callbacks = callbacks;
        this.failureListener = failureListener;
    }

    private boolean deviceHasAccount() {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects; the outcome arrives on the main thread.
     */
    public void a() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (deviceHasAccount()) {
                    connected = true;
                    if (callbacks != null) {
                        callbacks.a_(null);
                    }
                } else if (failureListener != null) {
                    failureListener.a(new com.google.android.gms.common.a_2(com.google.android.gms.common.a_2.SIGN_IN_FAILED));
                }
            }
        });
    }

    /**
     * Disconnects.
     */
    public void b() {
        connecting = false;
        connected = false;
    }

    public boolean c() {
        return connected;
    }

    public boolean d() {
        return connecting;
    }
}
