/*
 * Hashes a file's bytes with MD5, read in 8 KB chunks, and formats the digest as hex text.
 */
package com.ls.iris.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Checksums {

    private Checksums() {
    }

    /** Lowercase hex MD5 of the file's content, the form Drive reports as md5Checksum. */
    public static String compute(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so its absence is treated as a broken
            // runtime and thrown unchecked.
            throw new IllegalStateException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest.digest()) {
            // Each byte gives two digits, high nibble first. Masking with 0xf stops a negative
            // byte from sign-extending, and 0x0a stays "0a", so the 16-byte digest always gives 32
            // characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
