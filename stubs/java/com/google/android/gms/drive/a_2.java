// Stand-in for Google Play services: the Drive API entry points (Drive), under the names the app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class a_2 {

    public static final Api f = new Api("drive");

    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi h = new DriveApi();

    private a_2() {
    }
}
