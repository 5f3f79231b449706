/*
 * Plays the web page for the tests and for Start. It starts MainActivity and posts JSON calls into
 * the bridge's androidBridge interface. As Robolectric's shadow of WebView it records every script
 * the bridge evaluates, and it parses the fromNative ones back into messages. start must run
 * first, since post reads the activity it keeps. call, answers and waitFor then match the replies
 * to callbackIds while running the main looper.
 */
package pl.pelvotor.klient;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;

/**
 * Does the host's part, as the phone and the web page would: starts MainActivity, posts the page's
 * calls to the bridge's androidBridge interface and keeps every message that the bridge sends back
 * to the page. It is also the WebView's shadow (robolectric.properties), so that it sees them all.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {

    /**
     * The bridge sends each message as this call with one JSON argument, which messages() strips
     * off.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static, so scripts from every WebView end up in one list. start clears it, so messages from
     * an earlier activity do not count.
     */
    private static final List<String> scripts = new ArrayList<>();
    private static MainActivity activity;
    /**
     * Never reset, so callbackIds stay distinct across several start calls in one run.
     */
    private static int calls;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded before the shadow's own handling, so every script is kept.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static MainActivity start() {
        return start(1f, true);
    }

    /** Starts MainActivity on a device with the given font scale, with or without its keystore. */
    public static MainActivity start(float fontScale, boolean keystore) {
        // true installs a fresh, empty keystore provider, dropping any keys from before. false
        // removes it, so the app starts without a keystore.
        if (keystore) {
            AndroidKeyStoreStandIn.install();
        } else {
            AndroidKeyStoreStandIn.uninstall();
        }
        // The bridge sees a current WebView package with this version name.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RuntimeEnvironment.setFontScale(fontScale);
        // Cleared before the build, so the new activity's messages start an empty list.
        scripts.clear();
        // setup() runs the activity through create, start and resume, which starts the bridge.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Posts a call as the page's JS does and gives its callbackId. */
    public static String post(String plugin, String method, String options) {
        String id = "call" + ++calls;
        JSObject message = new JSObject();
        message.put("callbackId", id);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        try {
            message.put("options", new JSObject(options));
        } catch (JSONException e) {
            throw new IllegalArgumentException("options are not a JSON object: " + options, e);
        }
        // The bridge registers this JavaScript interface on its WebView, and posting to it is how
        // the page's JS reaches native code.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return id;
    }

    /** Posts a call and waits for its answer. */
    public static JSObject call(String plugin, String method, String options) {
        String id = post(plugin, method, options);
        // waitFor's result is not checked here. If no answer comes in ten seconds, get(0) throws
        // instead.
        waitFor(() -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    /** Every message that the bridge has sent back to the page, in order. */
    public static List<JSObject> messages() {
        List<JSObject> all = new ArrayList<>();
        // A copy is iterated, so a script recorded during the loop does not disturb it.
        for (String script : new ArrayList<>(scripts)) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                // For window.Capacitor.fromNative({...}), dropping the prefix and the final ")"
                // leaves the JSON object.
                all.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new IllegalStateException(script, e);
            }
        }
        return all;
    }

    /** The messages sent back to the call with this callbackId (results and events). */
    public static List<JSObject> answers(String callbackId) {
        List<JSObject> mine = new ArrayList<>();
        for (JSObject m : messages()) {
            // Results and events both carry the callbackId of the call that caused them, so both
            // are counted.
            if (callbackId.equals(m.getString("callbackId"))) mine.add(m);
        }
        return mine;
    }

    /** Runs the main looper, as the phone would, until done says so or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // idle() runs the tasks queued on the main thread. The short sleep gives the plugins'
            // other threads time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before giving up, so the caller can still see
                // it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
