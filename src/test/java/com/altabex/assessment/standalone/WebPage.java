/*
 * Test harness shared by the Robolectric tests: open starts the update server, registers a WebView
 * package, clears FileProvider's cached roots, builds MainActivity and signs the installed package
 * with the key store's certificate. post turns a call into the JSON message the bridge expects and
 * hands it to the androidBridge interface, reply pumps the main looper until that call's reply is
 * evaluated, and call does both. Replies to other calls are kept until asked for, so a test can
 * post a call, act, and read its reply later.
 */
package com.altabex.assessment.standalone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import server.UpdateServer;

/**
 * Plays the web page's part: starts the app as Android does, posts calls to the bridge's
 * androidBridge interface as native-bridge.js does, and reads the replies that the bridge
 * evaluates as window.Capacitor.fromNative(...).
 */
final class WebPage {
    private static final String REPLY = "window.Capacitor.fromNative(";
    /**
     * Relative to the working directory, as is stubs/stub.p12 below, so tests must run from the
     * folder that holds both.
     */
    static final Path RELEASE = Path.of("target/release");

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowPackageManager packages;
    private final ShadowWebView webView;
    /**
     * Replies read off the WebView but not yet claimed, keyed by callback id.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * getLastEvaluatedJavascript keeps returning the same script after tasks that evaluate
     * nothing, so without this the same reply would be parsed and stored again.
     */
    private String lastReply;
    /**
     * Counter for callback ids: the first post gets 1, the next 2, so ids never repeat within a
     * page.
     */
    private int callbacks;

    private WebPage(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.packages = shadowOf(activity.getPackageManager());
        this.webView = shadowOf((WebView) activity.getBridge().getWebView());
    }

    /** Starts the update server on the release folder, then the app on a device that has a WebView. */
    static WebPage open() throws Exception {
        UpdateServer.serve(RELEASE);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // FileProvider keeps its roots in a static cache, but each test has its own cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup runs create, start, post-create, resume and visible, so the bridge and its WebView
        // exist when the constructor reads them.
        WebPage page = new WebPage(Robolectric.buildActivity(MainActivity.class).setup());
        // On a device the installed app carries its signing certificate: here, the stub key's.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream("stubs/stub.p12")) {
            keys.load(input, "android".toCharArray());
        }
        page.sign(new Signature(keys.getCertificate("stub").getEncoded()));
        return page;
    }

    /**
     * Overwrites the signing info the package manager reports for this app with a single signer; a
     * test can call it again to give the app another certificate.
     */
    void sign(Signature certificate) {
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
            new SigningInfo(3, List.of(certificate), List.of(), List.of());
    }

    /** Posts a call and returns its callback id. */
    String post(String plugin, String method, String options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /**
     * Runs the main looper a task at a time, as replies arrive there one task each, until the reply
     * to this callback comes; replies to other calls are kept for later.
     */
    JSONObject reply(String callbackId) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 60-second deadline; while the looper is idle the loop sleeps 5 ms, since work on other
        // threads posts replies to it later.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!replies.containsKey(callbackId) && System.nanoTime() < deadline) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            // Only the script evaluated last is visible, which is why the looper runs one task at
            // a time.
            String script = webView.getLastEvaluatedJavascript();
            // The bridge also evaluates scripts of its own, such as lifecycle events.
            if (script != null && script.startsWith(REPLY) && !script.equals(lastReply)) {
                lastReply = script;
                // Strips the prefix and the closing parenthesis, so
                // window.Capacitor.fromNative({...}) leaves {...}.
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                replies.put(reply.getString("callbackId"), reply);
            }
        }
        // With no reply by the deadline the test fails here instead of getting null.
        if (!replies.containsKey(callbackId)) {
            throw new AssertionError("no reply to call " + callbackId);
        }
        // Removed so the map holds only unclaimed replies.
        return replies.remove(callbackId);
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    static void assertRejects(String code, JSONObject reply) throws Exception {
        // The whole reply is the failure message, and the error code is read from error.message.
        assertEquals(reply.toString(), code, reply.getJSONObject("error").getString("message"));
    }

    /** The next activity that the app started, or null. */
    Intent started() {
        // Each call takes one intent off Robolectric's queue of started activities.
        return shadowOf(activity).getNextStartedActivity();
    }
}
