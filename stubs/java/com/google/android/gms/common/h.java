// Stand-in for Google Play services: availability (GooglePlayServicesUtil), under the name the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class h {

    private h() {
    }

    /**
     * Availability of the services: 0, they are available.
     */
    public static int a(Context context) {
        return 0;
    }

    /**
     * The dialog explaining an availability error.
     */
    public static Dialog a(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
