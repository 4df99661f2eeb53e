/*
 * Plain JUnit checks of UpdatePolicy with no Android runtime: one baseline release that passes,
 * variants that each change one field and must fail, and the set rules for signers.
 */
package com.altabex.assessment.standalone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String APP = "com.altabex.assessment.standalone";
    /**
     * Sixteen hex digits repeated four times give the 64 lowercase digits the policy requires.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    private static boolean valid(String appId, String channel, long versionCode, String apkFile, String sha256, long size) {
        // Schema 1, installed version 8 and name 1.8 are fixed, so only the arguments of valid
        // vary.
        return UpdatePolicy.validRelease(1, appId, APP, channel, versionCode, 8, "1.8", apkFile, sha256, size);
    }

    @Test
    public void acceptsOnlyANewerStableReleaseOfThisAppWithAPlainFileAndHash() {
        assertTrue(valid(APP, "stable", 9, "app-1.8.apk", HASH, 1));
        assertFalse(valid("com.other.app", "stable", 9, "app-1.8.apk", HASH, 1));
        assertFalse(valid(APP, "beta", 9, "app-1.8.apk", HASH, 1));
        // 8 equals the installed code, showing an equal version is refused, not only a lower one.
        assertFalse(valid(APP, "stable", 8, "app-1.8.apk", HASH, 1));
        assertFalse(valid(APP, "stable", 9, "../x.apk", HASH, 1));
        // Uppercase digits and a 63-digit hash both fail the pattern.
        assertFalse(valid(APP, "stable", 9, "app-1.8.apk", HASH.toUpperCase(), 1));
        assertFalse(valid(APP, "stable", 9, "app-1.8.apk", HASH.substring(1), 1));
        assertFalse(valid(APP, "stable", 9, "app-1.8.apk", HASH, 0));
    }

    @Test
    public void signersMatchOnlyAsTheSameSet() {
        assertFalse(UpdatePolicy.sameSigners(null, new String[] {"a"}));
        assertTrue(UpdatePolicy.sameSigners(new String[] {"a", "b"}, new String[] {"b", "a"}));
        assertFalse(UpdatePolicy.sameSigners(new String[] {"a"}, new String[] {"b"}));
    }
}
