// Stand-in for Google Play services: the API client's builder, under the name the app calls.
package com.google.android.gms.common.api;

import android.content.Context;

public final class l {

    private final Context context;
    private String accountName;
    private m callbacks;
    private n failureListener;

    public l(Context context) {
        this.context = context;
    }

    public l a(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public l a(Api api) {
        return this;
    }

    public l a(Scope scope) {
        return this;
    }

    public l a(m callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public l a(n failureListener) {
        this.failureListener = failureListener;
        return this;
    }

    public k b() {
        return new k(context.getApplicationContext(), accountName, callbacks, failureListener);
    }
}
