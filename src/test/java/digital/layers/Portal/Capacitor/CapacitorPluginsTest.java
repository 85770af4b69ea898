/*
 * Drives the LayersAuth, LayersAppConfig and LayersPortal Capacitor plugins through AppHost,
 * against a MainActivity launched fresh for each test under Robolectric. call sends a message and
 * returns its answer. post sends without waiting and returns a callback id, whose later answers
 * AppHost.answers or awaitAnswer collect. Deep links reach the app as new intents on the activity
 * controller. Started activities are read back from the activity's shadow queue, so start drains
 * that queue before any test runs.
 */
package digital.layers.Portal.Capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import digital.layers.Portal.PortalActivity;

import education.layers.app.AppHost;
import education.layers.app.MainActivity;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** LayersAuth, LayersAppConfig and LayersPortal: calls sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class CapacitorPluginsTest {
    /**
     * Kept so tests can deliver deep links as new intents to the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = AppHost.launch();
        activity = controller.get();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // the start's permission request
    }

    private JSObject call(String plugin, String method, JSObject options) {
        return AppHost.call(activity, plugin, method, options);
    }

    /**
     * Fails the test, printing the whole answer, unless success is false, then returns
     * error.message for the caller to compare.
     */
    private String error(JSObject answer) {
        assertFalse(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    /**
     * Uses post rather than call because a listener answers many times, and its answers pile up
     * under the returned id.
     */
    private String listen(String event) {
        String id = AppHost.post(activity, "LayersAuth", "addListener", new JSObject().put("eventName", event));
        call("LayersAuth", "getToken", null); // plugin calls run in order: the listener is in place
        return id;
    }

    @Test
    public void authenticateOpensCustomTabAndDeepLinkStoresSession() {
        // Without a url, authenticate fails with a coded message before anything is started.
        assertEquals("error:missing_url", error(call("LayersAuth", "authenticate", null)));
        assertTrue(call("LayersAuth", "authenticate", new JSObject().put("url", "https://id.layers.digital/login")).getBool("success"));
        // The tab is a plain VIEW intent for the given url, and the session extra marks it as a
        // Custom Tabs launch.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://id.layers.digital/login", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // One listener on the generic preference event and one per key, all in place before any
        // deep link arrives.
        String any = listen("updated:preference");
        String token = listen("updated:preference:token");
        String community = listen("updated:preference:community");
        String session = listen("updated:preference:session");
        // Each of these lacks a part: no token, the wrong scheme, or the wrong host, so none of
        // them leaves a token stored.
        for (String link : Arrays.asList("layers://auth?community=c1", "other://auth?token=t", "layers://other?token=t")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        assertNull(call("LayersAuth", "getToken", null).getJSObject("data").opt("token"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("layers://auth?token=T1&community=C1")));
        AppHost.idle();

        // The generic event answers twice, while each per-key listener's first answer carries the
        // value from the link.
        assertEquals(2, AppHost.answers(any).size());
        assertEquals("T1", AppHost.answers(token).get(0).getJSObject("data").getString("value"));
        assertEquals("C1", AppHost.answers(community).get(0).getJSObject("data").getString("value"));
        JSObject stored = AppHost.answers(session).get(0).getJSObject("data");
        assertEquals("T1", stored.getString("token"));
        assertEquals("C1", stored.getString("community"));
        assertEquals("T1", call("LayersAuth", "getToken", null).getJSObject("data").getString("token"));
        assertEquals("C1", call("LayersAuth", "getCommunity", null).getJSObject("data").getString("community"));
        // With a session stored, authenticate refuses to start a new login.
        assertEquals("logout before authenticating", error(call("LayersAuth", "authenticate", new JSObject().put("url", "https://x.example"))));
    }

    @Test
    public void sessionCallsStoreAndClear() throws JSONException {
        assertEquals("error:missing_token", error(call("LayersAuth", "setCurrentToken", null)));
        assertEquals("error:missing_community", error(call("LayersAuth", "setCurrentCommunity", null)));
        call("LayersAuth", "setCurrentToken", new JSObject().put("token", "T2"));
        call("LayersAuth", "setCurrentCommunity", new JSObject().put("community", "C2"));
        assertEquals("T2", call("LayersAuth", "getToken", null).getJSObject("data").getString("token"));
        assertEquals("C2", call("LayersAuth", "getCommunity", null).getJSObject("data").getString("community"));
        // logout clears both keys, so the getters leave them out of data and opt returns null.
        assertTrue(call("LayersAuth", "logout", null).getBool("success"));
        assertNull(call("LayersAuth", "getToken", null).getJSObject("data").opt("token"));
        assertNull(call("LayersAuth", "getCommunity", null).getJSObject("data").opt("community"));
        JSObject first = call("LayersAuth", "getFirstOpenLocation", null).getJSObject("data");
        // firstOpenLocation, by contrast, is present and holds JSON null.
        assertTrue(first.has("firstOpenLocation") && first.isNull("firstOpenLocation"));
    }

    @Test
    public void appConfigGivesApiUrl() {
        JSObject config = call("LayersAppConfig", "get", null).getJSObject("data");
        // The same localhost:8099 that GeolocationTest's mock API listens on.
        assertEquals("http://localhost:8099/", config.getString("API_URL"));
    }

    @Test
    public void openStartsPortalAndResolvesWithItsResult() throws JSONException {
        JSObject options = new JSObject().put("title", "Agenda").put("location", "https://agenda.example/")
                .put("communityId", "c1").put("features", new JSArray(Arrays.asList("sync-title")));
        // post, not call: open answers only when the portal activity returns, so the id is kept
        // for awaitAnswer.
        String first = AppHost.post(activity, "LayersPortal", "open", options);
        // The portal is started asynchronously, so the test polls for it instead of reading the
        // queue once.
        ShadowActivity.IntentForResult started = awaitStarted();
        assertEquals(LayersPortal.REQUEST_OPEN_PORTAL, started.requestCode);
        Intent intent = started.intent;
        assertEquals(PortalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Agenda", intent.getStringExtra("title"));
        assertEquals("https://agenda.example/", intent.getStringExtra("location"));
        assertEquals(Arrays.asList("sync-title"), intent.getStringArrayListExtra("features"));
        // An empty list is passed even when no languages are given, while baseLocation is left out
        // entirely.
        assertTrue(intent.getStringArrayListExtra("preferredLanguages").isEmpty());
        assertFalse(intent.hasExtra("baseLocation"));

        // While the first portal is still open, a second open fails at once.
        assertTrue(error(call("LayersPortal", "open", options)).startsWith("Cannot open two portals"));
        // A RESULT_OK carrying a payload resolves the first call with that payload string.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(PortalActivity.RESULT_PAYLOAD, "{\"ok\":1}"));
        assertEquals("{\"ok\":1}", AppHost.awaitAnswer(first).getJSObject("data").getString("payload"));

        // options.put changes the same object, so this open carries baseLocation along with the
        // earlier fields.
        String second = AppHost.post(activity, "LayersPortal", "open", options.put("baseLocation", "https://agenda.example/"));
        intent = awaitStarted().intent;
        assertEquals("https://agenda.example/", intent.getStringExtra("baseLocation"));
        // A goToPath result resolves under the goToPath key instead of payload.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(PortalActivity.RESULT_GO_TO_PATH, "/home"));
        assertEquals("/home", AppHost.awaitAnswer(second).getJSObject("data").getString("goToPath"));

        // Each list option given as a plain string is rejected with a message naming the option.
        for (String list : Arrays.asList("features", "origins", "preferredLanguages")) {
            assertTrue(error(call("LayersPortal", "open", new JSObject().put(list, "x"))).startsWith(list + " is invalid"));
        }
        // None of the rejected opens started an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Polls for up to ten seconds (10_000_000_000 ns), idling AppHost on each pass so queued work
     * runs. Fails with an AssertionError if nothing was started.
     */
    private ShadowActivity.IntentForResult awaitStarted() {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            AppHost.idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
            if (System.nanoTime() > end) throw new AssertionError("no activity started");
        }
    }
}
