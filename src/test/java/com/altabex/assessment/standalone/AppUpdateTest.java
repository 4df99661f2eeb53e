/*
 * Drives the AppUpdate plugin through WebPage against the local update server, which serves
 * target/release with app-1.8.apk under version code 9. Each test opens a fresh page, and the
 * @After step reopens the server gate and points it back at the release folder, so a test that
 * held requests or served a copied folder leaves nothing behind for the next. Prepares are posted
 * as the page would, and results are read from the reply JSON and from getDownloadState.
 */
package com.altabex.assessment.standalone;

import static com.altabex.assessment.standalone.WebPage.assertRejects;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private WebPage page;

    @Before
    public void start() throws Exception {
        page = WebPage.open();
    }

    @After
    public void stop() throws Exception {
        // Opens the gate in case the test closed it and left a request waiting, then restores the
        // folder; serve only swaps the folder, since the server already runs.
        UpdateServer.open();
        UpdateServer.serve(WebPage.RELEASE);
    }

    private JSONObject prepare() throws Exception {
        // Asks for version code 9, which the served release must carry; 10 gives UPDATE_CHANGED
        // below.
        return page.call("AppUpdate", "prepareUpdate", "{\"versionCode\": 9}");
    }

    private JSONObject state() throws Exception {
        return page.call("AppUpdate", "getDownloadState", "{}").getJSONObject("data");
    }

    @Test
    public void preparesTheServedRelease() throws Exception {
        assertTrue(prepare().getBoolean("success"));
        JSONObject state = state();
        assertEquals("ready", state.getString("phase"));
        assertEquals(100, state.getInt("progress"));
        // The prepared APK lands under the cache at updates/update.apk and must match the served
        // file byte for byte.
        File apk = new File(page.activity.getCacheDir(), "updates/update.apk");
        assertArrayEquals(Files.readAllBytes(WebPage.RELEASE.resolve("app-1.8.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void installsOnlyAPreparedReleaseAndOnlyWhenAllowed() throws Exception {
        // Before any prepare there is nothing to install.
        assertRejects("UPDATE_NOT_READY", page.call("AppUpdate", "installUpdate", "{}"));
        assertTrue(prepare().getBoolean("success"));

        // Without install permission the plugin answers permissionRequired and opens the system
        // screen for this package instead of the installer.
        page.packages.setCanRequestPackageInstalls(false);
        JSONObject reply = page.call("AppUpdate", "installUpdate", "{}");
        assertEquals("permissionRequired", reply.getJSONObject("data").getString("status"));
        Intent settings = page.started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.altabex.assessment.standalone", settings.getDataString());

        page.packages.setCanRequestPackageInstalls(true);
        reply = page.call("AppUpdate", "installUpdate", "{}");
        assertEquals("installerOpened", reply.getJSONObject("data").getString("status"));
        Intent installer = page.started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer receives a content URI from the app's FileProvider with a read grant, not
        // a file path.
        assertTrue(installer.getDataString().startsWith("content://com.altabex.assessment.standalone.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void opensTheDownloadPage() throws Exception {
        assertTrue(page.call("AppUpdate", "openDownloadPage", "{}").getBoolean("success"));
        Intent intent = page.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app-updates.example/download/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** Posts a prepare whose request the server holds, so that the test acts while it waits. */
    private String heldPrepare() throws Exception {
        // close also renews the arrived latch, so the await below waits for this prepare's own
        // request, for up to 60 seconds.
        UpdateServer.close();
        String prepare = page.post("AppUpdate", "prepareUpdate", "{\"versionCode\": 9}");
        assertTrue(UpdateServer.arrived.await(60, TimeUnit.SECONDS));
        return prepare;
    }

    @Test
    public void cancelEndsAPrepareThatWaitsOnTheServer() throws Exception {
        String prepare = heldPrepare();
        page.call("AppUpdate", "cancelUpdate", "{}");
        // Opening the gate lets the held request finish; the prepare must still end as cancelled
        // and leave the state idle.
        UpdateServer.open();
        assertRejects("UPDATE_CANCELLED", page.reply(prepare));
        assertEquals("idle", state().getString("phase"));
    }

    @Test
    public void closingTheAppEndsAPrepare() throws Exception {
        String prepare = heldPrepare();
        // Pausing, stopping and destroying the activity must cancel the running prepare just as
        // cancelUpdate does.
        page.controller.pause().stop().destroy();
        UpdateServer.open();
        assertRejects("UPDATE_CANCELLED", page.reply(prepare));
    }

    @Test
    public void rejectsAMissingVersionAndAChangedRelease() throws Exception {
        // A missing versionCode rejects as invalid, while one that differs from the announced
        // release rejects as changed.
        assertRejects("UPDATE_INVALID", page.call("AppUpdate", "prepareUpdate", "{}"));
        assertRejects("UPDATE_CHANGED", page.call("AppUpdate", "prepareUpdate", "{\"versionCode\": 10}"));
    }

    @Test
    public void rejectsAnApkSignedByAnotherKey() throws Exception {
        // Replaces the installed app's signer with an arbitrary certificate, so the downloaded
        // APK's signers no longer match.
        page.sign(new android.content.pm.Signature(new byte[] {1, 2, 3}));
        assertRejects("UPDATE_SIGNATURE", prepare());
    }

    @Test
    public void rejectsAFileThatDoesNotMatchTheHash() throws Exception {
        Path copy = Files.createTempDirectory("release");
        Files.copy(WebPage.RELEASE.resolve("app-1.8.apk"), copy.resolve("app-1.8.apk"));
        String json = Files.readString(WebPage.RELEASE.resolve("latest.json"));
        // Every run of 64 hex digits, the announced hash, becomes 64 zeros, which still passes the
        // policy's pattern, so the failure comes from the hash check and the state ends as failed.
        Files.writeString(copy.resolve("latest.json"), json.replaceAll("[0-9a-f]{64}", "0".repeat(64)));
        UpdateServer.serve(copy);
        assertRejects("UPDATE_INVALID", prepare());
        assertEquals("failed", state().getString("phase"));
    }
}
