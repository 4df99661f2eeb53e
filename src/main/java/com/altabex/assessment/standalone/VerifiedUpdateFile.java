/*
 * Static SHA-256 helpers: copy streams a body to its destination while counting and hashing it,
 * and fails unless the count and the lowercase hex digest equal the announced size and hash.
 * Cancellation is polled before each read, so a cancel takes effect at most one chunk later, or
 * once a blocked read returns. Progress receives the running byte total after each chunk.
 */
package com.altabex.assessment.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/** The streaming size and SHA-256 check for a download and for a file already on disk. */
final class VerifiedUpdateFile {
    private VerifiedUpdateFile() {
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Every Android release provides SHA-256.
            throw new IllegalStateException(error);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // %02x formats the byte by its unsigned value in two lowercase digits, so -1 gives ff
            // and 10 gives 0a, and each byte adds exactly two characters.
            result.append(String.format("%02x", value));
        }
        return result.toString();
    }

    /**
     * Copies input to output and fails with UPDATE_INVALID unless exactly size bytes arrive with
     * the given hash. Stops as soon as more than size bytes arrive, so an oversized body is never
     * written out whole.
     */
    static void copy(InputStream input, OutputStream output, long size, String sha256,
            BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        MessageDigest digest = sha256();
        byte[] chunk = new byte[64 * 1024];
        long total = 0;
        while (true) {
            if (cancelled.getAsBoolean()) {
                throw new IOException("UPDATE_CANCELLED");
            }
            int read = input.read(chunk);
            if (read == -1) {
                break;
            }
            total += read;
            // Tested before writing, so with size 3 a 4-byte body read in one chunk fails with
            // none of that chunk written or hashed.
            if (total > size) {
                throw new IOException("UPDATE_INVALID");
            }
            output.write(chunk, 0, read);
            digest.update(chunk, 0, read);
            progress.accept(total);
        }
        // A short body, such as 2 bytes of 3, fails here on the count before the hash is compared.
        if (total != size || !hex(digest.digest()).equals(sha256)) {
            throw new IOException("UPDATE_INVALID");
        }
    }
}
