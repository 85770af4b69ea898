/*
 * Drives MainActivity in Robolectric as a device and its page would. launch sets the reported
 * WebView package, clears the recorded scripts and brings the activity up; post hands a JSON
 * message to the WebView's "androidBridge" interface, and answers scans the scripts recorded by
 * RecordingShadowWebView for window.Capacitor.fromNative calls with the same callbackId, which
 * awaitAnswer polls for. fetch and request call the WebView client's shouldInterceptRequest
 * directly to see what the native side serves. The callback counter and the recorded-script list
 * are static and shared by all tests; only launch clears the list.
 */
package education.layers.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's and the web app's part for tests: the device's WebView package, MainActivity
 * launched as Android does, and plugin calls sent the way Capacitor's JavaScript sends them.
 */
public final class AppHost {
    /**
     * Never reset, so callback ids stay unique even across launches in the same process.
     */
    private static int nextCallbackId = 1;

    private AppHost() {
    }

    public static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.193";
        // Set before the activity is built, so anything that reads the current WebView package
        // during setup sees this one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Under the same lock answers() takes when it copies the list.
        synchronized (RecordingShadowWebView.scripts) {
            RecordingShadowWebView.scripts.clear();
        }
        // setup runs the activity through its start-up lifecycle; the idle afterwards runs work
        // the start posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Sends a plugin call as the page does and returns its callbackId. */
    public static String post(MainActivity activity, String pluginId, String methodName, JSObject options) {
        String callbackId = String.valueOf(nextCallbackId++);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        // Null options are sent as an empty object.
        message.put("options", options == null ? new JSObject() : options);
        WebView webView = activity.getBridge().getWebView();
        // The page's messages go through the Capacitor MessageHandler registered as the
        // "androidBridge" JavaScript interface.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Sends a plugin call and waits for its answer: the object passed to Capacitor.fromNative. */
    public static JSObject call(MainActivity activity, String pluginId, String methodName, JSObject options) {
        return awaitAnswer(post(activity, pluginId, methodName, options));
    }

    /** All answers given so far to one callbackId (listeners get one per event). */
    public static List<JSObject> answers(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        List<String> scripts;
        synchronized (RecordingShadowWebView.scripts) {
            // Copied under the lock so that scripts recorded while the loop runs cannot disturb
            // it.
            scripts = new ArrayList<>(RecordingShadowWebView.scripts);
        }
        String prefix = "window.Capacitor.fromNative(";
        for (String script : scripts) {
            if (!script.startsWith(prefix)) continue;
            try {
                // Strips the prefix and the last character, the closing parenthesis:
                // "window.Capacitor.fromNative({...})" becomes "{...}"; scripts that do not parse
                // as JSON are skipped.
                JSObject answer = new JSObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
            } catch (JSONException ignored) {
            }
        }
        return found;
    }

    /**
     * Returns the first answer only, checking about every 20 ms for up to 10 seconds; listeners
     * needing later events use answers().
     */
    public static JSObject awaitAnswer(String callbackId) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            List<JSObject> found = answers(callbackId);
            if (!found.isEmpty()) return found.get(0);
            if (System.nanoTime() > end) throw new AssertionError("no answer to call " + callbackId);
        }
    }

    /** What the WebView's client answers for a GET of url, as the WebView asks it; null if nothing. */
    public static String fetch(WebView webView, String url) {
        WebResourceResponse response = request(webView, url, new HashMap<>());
        if (response == null) return null;
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static WebResourceResponse request(WebView webView, String url, Map<String, String> headers) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Every request is reported as main-frame, subresources such as app.js included.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        // No network is involved: the client answers directly, and null means it leaves the
        // request to the WebView.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /** Lets the main looper run what other threads posted to it. */
    public static void idle() {
        try {
            // The sleep gives background threads time to post their work, since idle only runs
            // what is already queued.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
