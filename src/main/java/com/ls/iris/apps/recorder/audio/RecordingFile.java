/*
 * Pairs a recording's location, as a file URI string, with its content checksum, built either from
 * a cursor row or from a file on disk. Equality and hashing use both fields, while hasSameChecksum
 * and hasSamePath let callers compare the fields one at a time.
 */
package com.ls.iris.apps.recorder.audio;

import android.database.Cursor;

import com.ls.iris.common.utils.Checksums;

import java.io.File;
import java.io.IOException;

final class RecordingFile {
    public final String path;
    public final String checksum;

    RecordingFile (Cursor cursor) {
        // Column 0 is the path and column 1 the checksum, matching the projection order in
        // RecordingQuery.
        final String path = cursor.getString(0);
        if (path == null) {
            throw new IllegalArgumentException("Cursor returned null at _data");
        }
        this.path = path;

        final String checksum = cursor.getString(1);
        if (checksum == null) {
            throw new IllegalArgumentException("Cursor returned null at checksum");
        }
        this.checksum = checksum;
    }

    RecordingFile(File file) throws IOException {
        this.path = file.toURI().toString();
        this.checksum = Checksums.compute(file);
    }

    public boolean hasSameChecksum (RecordingFile other) {
        return this.checksum.equals(other.checksum);
    }

    public boolean hasSamePath (RecordingFile other) {
        return this.path.equals(other.path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null) return false;

        if (!(o instanceof RecordingFile)) return false;

        final RecordingFile that = (RecordingFile)o;

        return this.checksum.equals(that.checksum) && this.path.equals(that.path);
    }

    @Override
    public int hashCode() {
        // Combines both hashes, just as equals compares both fields, so equal objects hash alike.
        int result = 31 + this.checksum.hashCode();
        return 31*result + this.path.hashCode();
    }
}
