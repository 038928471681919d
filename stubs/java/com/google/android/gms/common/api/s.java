// Stand-in for Google Play services: result callback (ResultCallback), under the name the app calls.
package com.google.android.gms.common.api;

public interface s<R> {

    void a(R result);
}
