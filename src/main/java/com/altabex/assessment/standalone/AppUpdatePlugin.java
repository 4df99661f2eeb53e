/*
 * Lets the web layer find, download, check and hand to the system installer a newer APK of this
 * app, fetched from the build-configured HTTPS origin. prepareUpdate runs on a single worker
 * thread. It reads the JSON manifest, reuses or downloads update.apk into the cache, verifies it,
 * and stores the release in ready. installUpdate checks that file again and opens the installer on
 * the UI thread. The working flag allows one prepare or install at a time. cancelled, progress,
 * phase and connection are volatile because the bridge thread, the worker and cancelUpdate all
 * share them.
 */
package com.altabex.assessment.standalone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * prepareUpdate passes these error messages to the caller unchanged. Any other exception
     * message becomes UPDATE_DOWNLOAD_FAILED, or UPDATE_CANCELLED after a cancel, so the caller
     * sees only a fixed set of codes.
     */
    private static final String[] REJECTED_CODES = {
        "UPDATE_CHANGED", "UPDATE_INVALID", "UPDATE_SIGNATURE", "UPDATE_STORAGE", "UPDATE_DISABLED"
    };

    /**
     * Values parsed from the manifest. size and hash go to the copy check, file is appended to
     * /download/, and version is compared with both the requested and the installed version code.
     */
    private static class Release {
        long version;
        long size;
        String name;
        String file;
        String hash;
    }

    /**
     * One thread, so queued prepare and install tasks never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet when a prepare or install starts and cleared when it ends, so a
     * second request gets UPDATE_BUSY.
     */
    private final AtomicBoolean working = new AtomicBoolean(false);
    /**
     * Set by cancelUpdate and handleOnDestroy and cleared at the start of each prepare or install.
     * It is polled between steps and through the copy callback.
     */
    private volatile boolean cancelled;
    private volatile int progress;
    /**
     * Moves through downloading, verifying, then ready or failed, or back to idle after a cancel.
     * getDownloadState reads it.
     */
    private volatile String phase = "idle";
    /**
     * The release whose file last passed verification. installUpdate requires it and clears it if
     * a later check fails.
     */
    private volatile Release ready;
    /**
     * The connection now open, kept in a field so cancelUpdate can disconnect it from another
     * thread and break a blocking read.
     */
    private volatile HttpsURLConnection connection;

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES. signers() reads the field
        // that matches the flag chosen here.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        return getContext().getPackageManager()
            .getPackageInfo(getContext().getPackageName(), flags);
    }

    private long version(PackageInfo info) {
        // getLongVersionCode exists only from API 28, so older devices fall back to the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            PackageInfo info = installed();
            JSObject result = new JSObject();
            result.put("appId", getContext().getPackageName());
            result.put("versionCode", version(info));
            result.put("versionName", info.versionName);
            result.put("updateOrigin", BuildConfig.UPDATE_ORIGIN);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("APP_VERSION_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void getDownloadState(PluginCall call) {
        // Reads the two volatile fields without a lock, giving whatever the worker last wrote.
        JSObject result = new JSObject();
        result.put("phase", phase);
        result.put("progress", progress);
        call.resolve(result);
    }

    private File directory() throws IOException {
        File directory = new File(getContext().getCacheDir(), "updates");
        // A missing directory that cannot be created is reported as UPDATE_STORAGE, one of the
        // codes passed through.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("UPDATE_STORAGE");
        }
        return directory;
    }

    private HttpsURLConnection open(String path) throws IOException {
        // Without an https origin, every network step stops with UPDATE_DISABLED.
        if (!BuildConfig.UPDATE_ORIGIN.startsWith("https://")) {
            throw new IOException("UPDATE_DISABLED");
        }
        URL url = new URL(BuildConfig.UPDATE_ORIGIN + path);
        // Stored before the request goes out so a concurrent cancelUpdate can disconnect it. The
        // local copy stays usable after disconnect nulls the field.
        connection = (HttpsURLConnection) url.openConnection();
        HttpsURLConnection current = connection;
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        current.setInstanceFollowRedirects(false);
        current.setConnectTimeout(15000);
        current.setReadTimeout(30000);
        current.setUseCaches(false);
        // Asks for an uncompressed body so the declared length and the bytes read match the file
        // size in the manifest.
        current.setRequestProperty("Accept-Encoding", "identity");
        // Checked before getResponseCode, which is the call that sends the request.
        if (cancelled) {
            throw new IOException("UPDATE_CANCELLED");
        }
        if (current.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            throw new IOException("UPDATE_DOWNLOAD_FAILED");
        }
        return current;
    }

    private void disconnect() {
        // Reads the field once and nulls it before closing, so a second call finds nothing left to
        // close.
        HttpsURLConnection current = connection;
        connection = null;
        if (current != null) {
            current.disconnect();
        }
    }

    /**
     * Accepts only the Integer or Long that org.json produces for whole numbers. For example, 8
     * passes, while "8" or 8.5 gives UPDATE_INVALID. A missing key makes json.get throw a
     * JSONException, which prepareUpdate reports as UPDATE_DOWNLOAD_FAILED.
     */
    private long integer(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("UPDATE_INVALID");
        }
        return ((Number) value).longValue();
    }

    /**
     * Fetches /download/latest.json, checks it, and returns it only if it names expectedVersion.
     * The finally block clears the connection field on every path.
     */
    private Release manifest(int expectedVersion) throws Exception {
        try {
            HttpsURLConnection current = open("/download/latest.json");
            String type = current.getContentType();
            // contains also accepts values with parameters, such as "application/json;
            // charset=utf-8".
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new IOException("UPDATE_INVALID");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (var input = current.getInputStream()) {
                byte[] chunk = new byte[1024];
                // The manifest must be small and arrive within 30 seconds.
                long deadline = System.nanoTime() + 30_000_000_000L;
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (cancelled) {
                        throw new IOException("UPDATE_CANCELLED");
                    }
                    // The check runs after each read returns, so a stalled read is bounded by the
                    // read timeout. With full 1024-byte chunks, exactly 8192 bytes passes, and a
                    // ninth chunk (9216) fails.
                    if (buffer.size() + read > 8192 || System.nanoTime() > deadline) {
                        throw new IOException("UPDATE_INVALID");
                    }
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            Release release = new Release();
            release.version = integer(json, "versionCode");
            release.size = integer(json, "size");
            release.name = json.getString("versionName");
            release.file = json.getString("apkFile");
            release.hash = json.getString("sha256");
            // schemaVersion must be exactly 1. The other fields, the package name and the
            // installed version code all go to UpdatePolicy.validRelease.
            if (integer(json, "schemaVersion") != 1 || !UpdatePolicy.validRelease(1, json.getString("appId"),
                    getContext().getPackageName(), json.getString("channel"), release.version, version(installed()),
                    release.name, release.file, release.hash, release.size)) {
                throw new IOException("UPDATE_INVALID");
            }
            // The caller's int is widened to compare with the long. If the caller asked for 9 and
            // the manifest now says 10, the result is UPDATE_CHANGED.
            if (release.version != expectedVersion) {
                throw new IOException("UPDATE_CHANGED");
            }
            return release;
        } finally {
            disconnect();
        }
    }

    /**
     * Returns the SHA-256 hex of each signing certificate, or null when the package info has none.
     * On API 28+ it reads the current APK content signers from signingInfo.
     */
    private String[] signers(PackageInfo info) {
        Signature[] source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            source = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            source = info.signatures;
        }
        if (source == null) {
            return null;
        }
        String[] result = new String[source.length];
        for (int index = 0; index < source.length; index++) {
            result[index] = VerifiedUpdateFile.hex(
                VerifiedUpdateFile.sha256().digest(source[index].toByteArray())
            );
        }
        return result;
    }

    /**
     * Checks size and hash first. It then requires an APK of the same package with exactly the
     * manifest's version code and name, newer than the installed one, runnable on this SDK, and
     * signed by the same signers.
     */
    private void verify(File file, Release release) throws Exception {
        // Stream the file through the size and hash check, discarding the bytes.
        try (var input = new FileInputStream(file)) {
            // The progress callback does nothing, so re-checking a file does not move the download
            // progress.
            VerifiedUpdateFile.copy(input, new OutputStream() {
                @Override
                public void write(int value) {
                }

                @Override
                public void write(byte[] data, int offset, int length) {
                }
            }, release.size, release.hash, () -> cancelled, value -> {
            });
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = getContext().getPackageManager()
            .getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo local = installed();
        // For example, with installed 8, manifest 9 and archive 9 with a matching name, the file
        // passes. An archive of 9 against a manifest of 10 gives UPDATE_INVALID.
        if (archive == null || !local.packageName.equals(archive.packageName)
                || version(archive) != release.version || version(archive) <= version(local)
                || !release.name.equals(archive.versionName) || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("UPDATE_INVALID");
        }
        // A signer mismatch has its own code, UPDATE_SIGNATURE, apart from UPDATE_INVALID.
        if (!UpdatePolicy.sameSigners(signers(local), signers(archive))) {
            throw new IOException("UPDATE_SIGNATURE");
        }
    }

    /**
     * Returns at once. The worker resolves or rejects the call later.
     */
    @PluginMethod
    public void prepareUpdate(PluginCall call) {
        Integer expected = call.getInt("versionCode");
        // getInt gives null for a missing or non-integer value. Zero and negative values are
        // rejected before any network use.
        if (expected == null || expected <= 0) {
            call.reject("UPDATE_INVALID");
            return;
        }
        if (!working.compareAndSet(false, true)) {
            call.reject("UPDATE_BUSY");
            return;
        }
        // Reset before queuing, so a poll right away sees downloading at 0 and an earlier cancel
        // does not abort this run.
        cancelled = false;
        ready = null;
        phase = "downloading";
        progress = 0;
        worker.execute(() -> {
            String failure = null;
            File part = null;
            try {
                Release release = manifest(expected);
                File directory = directory();
                File apk = new File(directory, "update.apk");
                // Reuse a previously downloaded package if it still verifies.
                boolean cachedValid = false;
                // A cached file must pass a full check against the fresh manifest. A stale one is
                // deleted, and a failed delete gives UPDATE_STORAGE.
                if (apk.isFile()) {
                    try {
                        verify(apk, release);
                        cachedValid = true;
                    } catch (Exception cached) {
                        if (!apk.delete()) {
                            throw new IOException("UPDATE_STORAGE");
                        }
                    }
                }
                if (!cachedValid) {
                    // Keeps 16 MiB to spare. For example, a 40 MiB release needs 56 MiB usable.
                    if (directory.getUsableSpace() < release.size + 16 * 1024 * 1024) {
                        throw new IOException("UPDATE_STORAGE");
                    }
                    // Written under a temporary name and renamed only after verify, so update.apk
                    // is replaced only by a file that passed.
                    part = new File(directory, "update.part");
                    HttpsURLConnection current = open("/download/" + release.file);
                    long declared = current.getContentLengthLong();
                    // -1 means the server sent no length. In that case only the copy's own size
                    // check applies.
                    if (declared >= 0 && declared != release.size) {
                        throw new IOException("UPDATE_INVALID");
                    }
                    try (var input = current.getInputStream();
                         var output = new FileOutputStream(part)) {
                        // Uses long math for the percent. For example, 5,000,000 of 20,000,000
                        // bytes gives 25.
                        VerifiedUpdateFile.copy(input, output, release.size, release.hash,
                            () -> cancelled, value -> progress = (int) ((value * 100L) / release.size));
                        // Flushes to storage before verify reads the file and before the rename.
                        output.getFD().sync();
                    }
                    // Drops the finished download connection before the slower verify step.
                    disconnect();
                    phase = "verifying";
                    verify(part, release);
                    // Checked again before the rename, so a cancelled run installs no new
                    // update.apk.
                    if (cancelled) {
                        throw new IOException("UPDATE_CANCELLED");
                    }
                    if (!part.renameTo(apk)) {
                        throw new IOException("UPDATE_STORAGE");
                    }
                }
                if (cancelled) {
                    throw new IOException("UPDATE_CANCELLED");
                }
                // ready is set before phase, so a poller that sees "ready" can call installUpdate
                // at once.
                ready = release;
                progress = 100;
                phase = "ready";
            } catch (Exception error) {
                // Any failure after a cancel, such as an IOException from a closed socket, is
                // reported as idle or UPDATE_CANCELLED.
                phase = cancelled ? "idle" : "failed";
                String reported = cancelled ? "UPDATE_CANCELLED" : error.getMessage();
                if (!Arrays.asList(REJECTED_CODES).contains(reported)) {
                    reported = cancelled ? "UPDATE_CANCELLED" : "UPDATE_DOWNLOAD_FAILED";
                }
                failure = reported;
            } finally {
                disconnect();
                // After a successful rename the part file no longer exists, so only leftovers from
                // failed runs are deleted.
                if (part != null && part.exists()) {
                    part.delete();
                }
                // Released before the call settles, so the caller can start installUpdate from the
                // promise callback.
                working.set(false);
            }
            if (failure == null) {
                call.resolve();
            } else {
                call.reject(failure);
            }
        });
    }

    /**
     * Resolves at once. A running prepare or install then rejects its own call with
     * UPDATE_CANCELLED.
     */
    @PluginMethod
    public void cancelUpdate(PluginCall call) {
        cancelled = true;
        disconnect();
        call.resolve();
    }

    /**
     * Checks the cached file again before handing it over, then switches to the UI thread to start
     * activities.
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        Release release = ready;
        if (release == null) {
            call.reject("UPDATE_NOT_READY");
            return;
        }
        if (!working.compareAndSet(false, true)) {
            call.reject("UPDATE_BUSY");
            return;
        }
        // Cleared so an earlier cancel does not block this install, while a cancel during verify
        // still stops it.
        cancelled = false;
        worker.execute(() -> {
            try {
                File file = new File(directory(), "update.apk");
                verify(file, release);
                // startActivity runs on the UI thread. working is released in the inner finally,
                // not by the worker.
                getActivity().runOnUiThread(() -> {
                    JSObject result = new JSObject();
                    String failure = null;
                    try {
                        if (cancelled) {
                            throw new IOException("UPDATE_CANCELLED");
                        }
                        // API 26+ needs per-app permission to install. Without it, the settings
                        // page opens and the call resolves permissionRequired with ready kept, so
                        // installUpdate can be called again after the user grants it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !getContext().getPackageManager().canRequestPackageInstalls()) {
                            getActivity().startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())
                            ));
                            result.put("status", "permissionRequired");
                        } else {
                            // The authority must match the FileProvider declared for this app.
                            Uri uri = FileProvider.getUriForFile(
                                getContext(), getContext().getPackageName() + ".fileprovider", file
                            );
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            // Lets the installer read the content URI without broader file access.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(intent);
                            result.put("status", "installerOpened");
                        }
                    } catch (Exception error) {
                        failure = cancelled ? "UPDATE_CANCELLED" : "UPDATE_INSTALL_FAILED";
                    } finally {
                        working.set(false);
                    }
                    if (failure == null) {
                        call.resolve(result);
                    } else {
                        call.reject(failure);
                    }
                });
            } catch (Exception error) {
                // Any failure drops ready and marks phase failed, so a retry must run
                // prepareUpdate again.
                ready = null;
                phase = "failed";
                working.set(false);
                call.reject("UPDATE_INVALID");
            }
        });
    }

    @PluginMethod
    public void openDownloadPage(PluginCall call) {
        if (!BuildConfig.UPDATE_ORIGIN.startsWith("https://")) {
            call.reject("UPDATE_DISABLED");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.UPDATE_ORIGIN + "/download/"));
            // Limits the match to activities that can open links from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("UPDATE_OPEN_FAILED");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Stops a running task and aborts its connection. shutdownNow interrupts the worker and
        // discards queued tasks.
        cancelled = true;
        disconnect();
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
