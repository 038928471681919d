// Stand-in for Google Play services: a connection result (ConnectionResult), under the name the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class a_2 {

    public static final int SIGN_IN_FAILED = 17;

    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Whether the user can resolve the failure: never, with the stand-in.
     */
    public boolean a() {
        return false;
    }

    /**
     * Starts the resolution, of which there is none.
     */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
    }

    public int b() {
        return errorCode;
    }
}
