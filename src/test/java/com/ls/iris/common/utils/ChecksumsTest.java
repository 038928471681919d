/*
 * Checks that Checksums.compute returns the MD5 digest of a file's bytes as lowercase hex,
 * including for an empty file. It also checks that a file that does not exist fails with
 * FileNotFoundException.
 */
package com.ls.iris.common.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

public class ChecksumsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void givesTheLowercaseHexMd5OfTheContent() throws IOException {
        File file = folder.newFile("take.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is written as US-ASCII so the file holds exactly the three bytes a, b
            // and c.
            out.write("abc".getBytes("US-ASCII"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Checksums.compute(file));
        // An empty file still gets a digest, the MD5 of zero bytes, and not an error.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Checksums.compute(folder.newFile("empty.wav")));
    }

    @Test(expected = FileNotFoundException.class)
    public void failsForAMissingFile() throws IOException {
        // The path is under the temporary folder but was never created.
        Checksums.compute(new File(folder.getRoot(), "missing.wav"));
    }
}
