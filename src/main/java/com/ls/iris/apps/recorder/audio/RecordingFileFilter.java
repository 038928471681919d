/*
 * Accepts a file name when it does not start with a dot and matches the wildcard file pattern of
 * any recorder type. The types are checked in enum order, stopping at the first match.
 */
package com.ls.iris.apps.recorder.audio;

import com.ls.iris.engines.soundprocessing.recorder.RecorderFactory;

import java.io.File;
import java.io.FilenameFilter;

final class RecordingFileFilter implements FilenameFilter {
    private static final RecorderFactory[] recorderTypes = RecorderFactory.values();

    @Override
    public boolean accept(File dir, String filename) {
        if (filename.startsWith(".") || filename.startsWith("..")) return false;

        for (RecorderFactory recorderType : recorderTypes) {
            if (org.apache.commons.io.FilenameUtils.wildcardMatch(filename, recorderType.filePattern)) {
                return true;
            }
        }

        return false;
    }
}
