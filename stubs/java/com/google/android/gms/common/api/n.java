// Stand-in for Google Play services: connection failure listener, under the name the app calls.
package com.google.android.gms.common.api;

public interface n {

    void a(com.google.android.gms.common.a_2 result);
}
