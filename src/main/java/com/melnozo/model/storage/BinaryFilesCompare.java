/*
 * Reads two streams one byte at a time through buffers and returns false at the first differing
 * byte or length mismatch.
 */
package com.melnozo.model.storage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Compares two streams byte for byte. Both streams are closed.
 */
public class BinaryFilesCompare {

    public boolean compareExactly(InputStream first, InputStream second) throws IOException {
        try (InputStream a = new BufferedInputStream(first); InputStream b = new BufferedInputStream(second)) {
            // The loop ends only when both reads returned -1 together. A shorter stream yields -1
            // against a real byte and fails the comparison before that.
            int ca;
            do {
                ca = a.read();
                if (ca != b.read()) {
                    return false;
                }
            } while (ca != -1);
            return true;
        }
    }
}
