// Stand-in for Google Play services: connection callbacks (ConnectionCallbacks), under the name the app calls.
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface m {

    /**
     * Connected.
     */
    void a_(Bundle connectionHint);

    /**
     * Connection suspended.
     */
    void a_(int cause);
}
