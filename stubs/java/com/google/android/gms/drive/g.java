// Stand-in for Google Play services: a metadata result (MetadataResult), under the name the app calls.
package com.google.android.gms.drive;

public final class g {

    /**
     * The outcome (Status); e() is isSuccess.
     */
    public static final class Status {

        private final boolean success;

        Status(boolean success) {
            this.success = success;
        }

        public boolean e() {
            return success;
        }
    }

    /**
     * The metadata (Metadata); b() is getTitle.
     */
    public static final class Metadata {

        private final String title;

        Metadata(String title) {
            this.title = title;
        }

        public String b() {
            return title;
        }
    }

    private final Status status;
    private final Metadata metadata;

    g(boolean success, String title) {
        this.status = new Status(success);
        this.metadata = new Metadata(title);
    }

    public Status b() {
        return status;
    }

    public Metadata a() {
        return metadata;
    }
}
