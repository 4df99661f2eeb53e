/*
 * Stateless static checks: validRelease accepts the announced release fields only when every one
 * passes, and sameSigners compares two lists of certificate hashes.
 */
package com.altabex.assessment.standalone;

import java.util.Arrays;
import java.util.HashSet;

/** The checks on the release that /download/latest.json announces, and on the signers of its APK. */
final class UpdatePolicy {
    private UpdatePolicy() {
    }

    static boolean validRelease(long schemaVersion, String appId, String packageName, String channel,
            long versionCode, long installedVersionCode, String versionName, String apkFile,
            String sha256, long size) {
        // All clauses must hold; the version test is strict, so an announced code equal to the
        // installed one (8 against 8) fails, and a size of 0 fails too.
        return schemaVersion == 1
            && appId.equals(packageName)
            && channel.equals("stable")
            && versionCode > installedVersionCode
            && !versionName.trim().isEmpty()
            // The name is appended to /download/, so it must not leave that folder.
            && apkFile.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk") && !apkFile.contains("..")
            // Lowercase, as VerifiedUpdateFile.hex writes it.
            && sha256.matches("[0-9a-f]{64}")
            && size > 0;
    }

    /** Both must hold the same certificate hashes; null means no signing data, which never matches. */
    static boolean sameSigners(String[] installed, String[] archive) {
        if (installed == null || archive == null || installed.length == 0 || archive.length == 0) {
            return false;
        }
        // Order and repeats are ignored, so {a, b} matches {b, a} and {a, a} matches {a}.
        return new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive)));
    }
}
