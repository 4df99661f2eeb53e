/*
 * Feeds short ASCII bodies through VerifiedUpdateFile.copy with an announced size of 3 and checks
 * what is written, the last progress value, and which message each failure carries.
 */
package com.altabex.assessment.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VerifiedUpdateFileTest {
    /** SHA-256 of "abc". */
    private static final String HASH = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    /**
     * Returns the IOException message, or null when the copy succeeds; size is always 3 and
     * cancellation stays fixed for the whole copy.
     */
    private static String failure(String body, String sha256, boolean cancelled) {
        try {
            VerifiedUpdateFile.copy(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayOutputStream(), 3, sha256, () -> cancelled, value -> {
                });
            return null;
        } catch (IOException error) {
            return error.getMessage();
        }
    }

    @Test
    public void copiesTheAnnouncedBytesAndReportsProgress() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A one-element array lets the lambda record the last progress value; a single read of 3
        // bytes leaves it at 3.
        long[] progress = {0};
        VerifiedUpdateFile.copy(new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)), output,
            3, HASH, () -> false, value -> progress[0] = value);
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), output.toByteArray());
        assertEquals(3, progress[0]);
    }

    @Test
    public void rejectsAWrongHashOrSizeAndStopsWhenCancelled() {
        assertEquals("UPDATE_INVALID", failure("abc", "0".repeat(64), false));
        // 2 bytes end below the size, 4 bytes exceed it on the first read, and a true cancel fails
        // before any read.
        assertEquals("UPDATE_INVALID", failure("ab", HASH, false));
        assertEquals("UPDATE_INVALID", failure("abcd", HASH, false));
        assertEquals("UPDATE_CANCELLED", failure("abc", HASH, true));
    }
}
