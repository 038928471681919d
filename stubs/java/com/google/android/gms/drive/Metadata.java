// Stand-in for Google Play services: a Drive resource's metadata.
package com.google.android.gms.drive;

public final class Metadata {

    private final String title;

    Metadata(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
