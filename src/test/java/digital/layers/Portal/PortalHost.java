/*
 * Shared helpers for the portal tests. launch() clears the recorded scripts and starts the
 * activity, and send() posts a request shaped like the page's into the WebViewBridge. events()
 * parses the scripts the bridge evaluated back into event details, and awaitResponse() polls those
 * events for a given id. Because launch() clears the recorded scripts, events() only ever covers
 * the latest activity.
 */
package digital.layers.Portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;


import com.getcapacitor.JSObject;

import digital.layers.Portal.Web.WebViewBridge;

import education.layers.app.AppHost;
import education.layers.app.RecordingShadowWebView;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The WebView's and the page's part for portal tests: PortalActivity started with the extras
 * LayersPortal.open puts, requests sent as the page's script sends them, and the `layers:android`
 * events the bridge evaluates back.
 */
public final class PortalHost {
    /**
     * A static counter, so request ids stay unique across tests that run in the same JVM.
     */
    private static int nextId = 1;

    private PortalHost() {
    }

    /** The intent LayersPortal.open builds, with a title, location and the given features. */
    public static Intent intent(String location, String... features) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortalActivity.class);
        intent.putExtra("alias", "portal");
        intent.putExtra("title", "Portal de teste");
        intent.putExtra("communityId", "community-1");
        intent.putExtra("session", "session-1");
        intent.putExtra("location", location);
        intent.putExtra("icon", "https://portal.example.com/icon.png");
        // With no features given, an empty list is still put, not a missing extra.
        intent.putStringArrayListExtra("features", new ArrayList<>(Arrays.asList(features)));
        intent.putStringArrayListExtra("preferredLanguages", new ArrayList<>(Arrays.asList("pt-BR")));
        return intent;
    }

    public static ActivityController<PortalActivity> launch(Intent intent) {
        // The recorded scripts are cleared under their own monitor, as events() reads them, so
        // that one launch's events never mix with an earlier one's.
        synchronized (RecordingShadowWebView.scripts) {
            RecordingShadowWebView.scripts.clear();
        }
        // setup() takes the activity through create, start, resume and visible, and idling then
        // runs what it posted to the main looper.
        ActivityController<PortalActivity> controller = Robolectric.buildActivity(PortalActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static WebViewBridge webView(PortalActivity activity) {
        return activity.findViewById(R.id.contentWebview);
    }

    public static WebViewClient webViewClient(PortalActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    public static WebChromeClient chromeClient(PortalActivity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    /** Sends a request as the page does and returns its id. */
    public static String send(PortalActivity activity, String method, Object payload) {
        // Ids take the "page-" prefix and the next counter value, e.g. "page-1" and then "page-2".
        String id = "page-" + nextId++;
        JSObject request = new JSObject();
        request.put("layers", true);
        request.put("type", "request");
        request.put("id", id);
        request.put("version", "1.0.0");
        request.put("method", method);
        request.put("payload", payload);
        // The request is passed to the bridge as a JSON string.
        webView(activity).send(request.toString());
        return id;
    }

    /** The details of every `layers:android` event dispatched so far, in order. */
    public static List<JSObject> events() {
        List<String> scripts;
        synchronized (RecordingShadowWebView.scripts) {
            scripts = new ArrayList<>(RecordingShadowWebView.scripts);
        }
        // Only scripts that dispatch a layers:android CustomEvent count as events.
        String prefix = "window.dispatchEvent(new CustomEvent('layers:android', ";
        List<JSObject> found = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith(prefix)) continue;
            try {
                // The argument after the prefix is parsed as JSON after dropping the last two
                // characters that close the call, and its detail object is kept.
                found.add(new JSObject(script.substring(prefix.length(), script.length() - 2)).getJSObject("detail"));
            } catch (JSONException e) {
                // An unparseable event fails the test and names the script.
                throw new AssertionError(script, e);
            }
        }
        return found;
    }

    /** Waits for the response the bridge sends to the page's request id. */
    public static JSObject awaitResponse(String id) {
        // A 10 s wall-clock limit, because responses can come from other threads.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Each pass idles first, so that work posted from other threads reaches the main
            // looper, and then rescans every event for a response with this id.
            idle();
            for (JSObject event : events()) {
                if ("response".equals(event.getString("type")) && id.equals(event.getString("id"))) return event;
            }
            if (System.nanoTime() > end) throw new AssertionError("no response to " + id);
        }
    }

    /** Lets the main looper run what other threads posted to it. */
    public static void idle() {
        AppHost.idle();
    }
}
