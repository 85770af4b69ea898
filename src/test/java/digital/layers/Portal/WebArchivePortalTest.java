/*
 * Tests portals served as binary property-list web archives from a local MockWebServer. Launching
 * with the "webarchive" feature fetches portal.webarchive under the base path, loads the base URL
 * with an x-webarchive-main header, and the WebViewClient then serves the main page and
 * subresources from the archive. Further tests cover the HTTP cache (a stale archive loads first
 * while a newer one is fetched and offered in the bottom sheet), fallbacks to an error page or the
 * plain URL, which hosts get the feature, and the offline notice driven by ConnectivityManager
 * callbacks. The helpers build archives, launch and wait for the first load, and poll the looper.
 */
package digital.layers.Portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import education.layers.app.AppHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Portals loaded from web archives served by this machine, and the network notice. */
@RunWith(RobolectricTestRunner.class)
public class WebArchivePortalTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Ends in "/app/", so resource names and "portal.webarchive" are appended to it directly.
     */
    private String base;

    @Before
    public void start() throws Exception {
        // A random free port per test; base is read only after start, since the URL needs the
        // port.
        server.start();
        base = server.url("/app/").toString();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void networkOnlyArchiveIsLoadedAndServesItsResources() throws Exception {
        server.enqueue(archive("v1"));
        PortalActivity activity = launch(base);
        WebView webView = PortalHost.webView(activity);
        // The archive is fetched from portal.webarchive in the same directory as the portal URL.
        assertEquals("/app/portal.webarchive", server.takeRequest().getPath());
        assertEquals(base, shadowOf(webView).getLastLoadedUrl());
        // The header value is "yes; " followed by the URL of the archive's main resource.
        assertEquals("yes; " + base + "index.html", shadowOf(webView).getLastAdditionalHttpHeaders().get("x-webarchive-main"));
        // A request marked with x-webarchive-main gets the main resource's data instead of a
        // lookup by URL.
        assertEquals("page v1", serveMain(webView, base));
        // Query and fragment are ignored when matching subresources: "app.js?v=2#top" is served as
        // "app.js".
        assertEquals("js v1", AppHost.fetch(webView, base + "app.js?v=2#top"));
        // URLs the archive lacks get null, which leaves the WebView to fetch them itself.
        assertNull(AppHost.fetch(webView, base + "other.css"));
    }

    @Test
    public void cachedArchiveLoadsThenNewerOneAsksAndAgoraLoadsIt() throws Exception {
        server.enqueue(archive("v1"));
        // The first launch puts v1 in the HTTP cache.
        launch(base);
        server.enqueue(archive("v2"));
        // v1 is stale at once, so this launch shows it from the cache and also fetches v2 from the
        // server.
        PortalActivity activity = launch(base);
        WebView webView = PortalHost.webView(activity);
        assertEquals(base, shadowOf(webView).getLastLoadedUrl());
        assertEquals("page v1", serveMain(webView, base));
        TextView message = activity.findViewById(R.id.message);
        // The newer archive is offered through the bottom-sheet message instead of being loaded at
        // once.
        await(() -> message.getText().toString().startsWith("Instalamos uma nova versão deste app"));
        assertEquals("Da próxima vez", ((TextView) activity.findViewById(R.id.btnNegative)).getText().toString());
        // Accepting loads the main resource's URL, index.html, now served from v2.
        activity.findViewById(R.id.btnPositive).performClick();
        await(() -> (base + "index.html").equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("page v2", serveMain(webView, base));
        assertEquals("js v2", AppHost.fetch(webView, base + "app.js"));
    }

    @Test
    public void unparsableArchiveShowsErrorPageAndNothingReachableLoadsPlainUrl() throws Exception {
        // A body that is not a property list sends the portal to the bundled error page.
        server.enqueue(new MockResponse().setBody("not a property list"));
        WebView webView = PortalHost.webView(launch(base));
        assertEquals("file:///android_asset/public/portalOnError.html", shadowOf(webView).getLastLoadedUrl());
        // With the server down, the "gone/" URL has no archive in the cache either, so the plain
        // URL is loaded without archive headers.
        server.shutdown();
        PortalActivity activity = launch(base + "gone/");
        webView = PortalHost.webView(activity);
        assertEquals(base + "gone/", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        // No archive loaded: going offline shows no notice.
        network(activity, false);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(activity.findViewById(R.id.bottomSheet)).getState());
    }

    @Test
    public void webarchiveFeatureIsAddedForLayersPortalHostsOnly() {
        assertTrue(PortalParams.fromIntent(PortalHost.intent("https://a.portals.layers.digital/"), RuntimeEnvironment.getApplication()).hasFeature("webarchive"));
        // Only hosts under the portals.layers.digital domain get the feature; a longer domain that
        // merely starts with that name does not.
        assertFalse(PortalParams.fromIntent(PortalHost.intent("https://portals.layers.digital.example.com/"), RuntimeEnvironment.getApplication()).hasFeature("webarchive"));
    }

    @Test
    @Config(instrumentedPackages = "digital.layers.Portal.PortalActivity")
    public void offlineNoticeAtMostOnceAMinuteAndClosedWhenBackOnline() throws Exception {
        server.enqueue(archive("v1"));
        PortalActivity activity = launch(base);
        // Instrumented, PortalActivity reads Robolectric's clock, which starts near 0: let a minute pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView message = activity.findViewById(R.id.message);
        View sheet = activity.findViewById(R.id.bottomSheet);
        // The first loss, more than a minute after launch, shows the disconnected notice.
        network(activity, false);
        assertEquals(activity.getString(R.string.message_disconnected), message.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        // Coming back online closes the notice it opened.
        network(activity, true);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        // A second loss within the same minute shows nothing.
        network(activity, false);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        // After 61 more seconds a loss shows the notice again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        network(activity, false);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        network(activity, true);
        // Another dialog stays open when the network comes back.
        PortalHost.webViewClient(activity).shouldOverrideUrlLoading(PortalHost.webView(activity), "https://elsewhere.example.com/");
        network(activity, true);
        // The external-link prompt, not the disconnected notice, stays shown.
        assertEquals(activity.getString(R.string.message_continue_with_external_link), message.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
    }

    /**
     * Calls every registered network callback directly with a null Network, then idles the main
     * looper so that UI changes posted by the callbacks are applied before the caller's asserts.
     */
    private static void network(PortalActivity activity, boolean online) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            if (online) callback.onAvailable(null);
            else callback.onLost(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the archive with absolute URLs under base, so it only matches when the portal is
     * launched at that same base.
     */
    private MockResponse archive(String version) throws Exception {
        NSDictionary doc = new NSDictionary();
        doc.put("WebMainResource", resource(base + "index.html", "text/html", "page " + version));
        doc.put("WebSubresources", new NSArray(resource(base + "app.js", "text/javascript", "js " + version)));
        // Served an hour ago and stale at once: kept in the cache, yet fetched again by the next launch.
        return new MockResponse().setBody(new Buffer().write(BinaryPropertyListWriter.writeToArray(doc)))
                .setHeader("Cache-Control", "max-age=0").setHeader("Date", "Mon, 01 Jan 2024 00:00:00 GMT");
    }

    private static NSDictionary resource(String url, String type, String data) {
        // Each resource holds its URL, MIME type and UTF-8 bytes under the keys the portal reads.
        NSDictionary resource = new NSDictionary();
        resource.put("WebResourceURL", url);
        resource.put("WebResourceMIMEType", type);
        resource.put("WebResourceData", new NSData(data.getBytes(StandardCharsets.UTF_8)));
        return resource;
    }

    /**
     * Launches with the "webarchive" feature and waits until the WebView has loaded something,
     * which happens after the archive download or a fallback.
     */
    private static PortalActivity launch(String location) {
        PortalActivity activity = PortalHost.launch(PortalHost.intent(location, "webarchive")).get();
        WebView webView = PortalHost.webView(activity);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return activity;
    }

    private static String serveMain(WebView webView, String url) throws Exception {
        // The header carries "yes" alone, as the WebView sends it for the main page.
        try (InputStream in = AppHost.request(webView, url, Map.of("x-webarchive-main", "yes")).getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls for up to 15 seconds, idling PortalHost between checks, and fails with AssertionError
     * on timeout.
     */
    private static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            PortalHost.idle();
        }
    }
}
