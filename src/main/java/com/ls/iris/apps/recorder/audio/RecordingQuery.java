/*
 * Defines the columns read for stored recordings and builds an SQL IN selection over a set of
 * checksums.
 */
package com.ls.iris.apps.recorder.audio;

import java.util.Set;

final class RecordingQuery {
    public static final String[] projection = new String[]{"_data", "recording_checksum"};

    public static String buildChecksumSelection (Set<RecordingFile> files) {
        if (files.isEmpty()) throw new IllegalArgumentException("File set must not be empty");
        final StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("recording_checksum").append(" IN (");
        for (RecordingFile file : files) {
            queryBuilder.append('\'').append(file.checksum).append('\'').append(',');
        }
        // Drops the trailing comma, so two checksums a and b give recording_checksum IN ('a','b').
        queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        queryBuilder.append(')');

        return queryBuilder.toString();
    }
}
