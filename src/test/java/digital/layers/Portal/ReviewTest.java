/*
 * Tests the store-review flow end to end. A review request arrives either as a LayersCore plugin
 * call through MainActivity or as a portal bridge message, and a click in the dialog it opens
 * sends a POST to the MockWebServer. setUp resets PreferencesManager and stores a session token
 * and community, so each test starts with no review throttle and known headers. The dispatcher
 * holds every request until review() releases the latch, so the click returns before any answer.
 * review() then waits for the client's "Sent review" log line, takes the recorded request and
 * checks its path, headers and session.
 */
package digital.layers.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import education.layers.app.AppHost;
import education.layers.app.MainActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Store review from LayersCore and from the portal bridge, with the API served on port 8099. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * Portal address for every portal launch; only the feature names passed with it differ between
     * launches.
     */
    private static final String URL = "https://portal.example.com/";
    private final MockWebServer api = new MockWebServer();
    /**
     * Count of one, released only by review(); until then the dispatcher blocks each request for
     * up to 30 seconds, so no server answer can reach the app while a test is still clicking.
     */
    private final CountDownLatch clicked = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // If no test counts down, the wait times out after 30 seconds and the empty JSON
                // body is returned anyway.
                clicked.await(30, TimeUnit.SECONDS); // answers only after the click returned
                return new MockResponse().setBody("{}");
            }
        });
        // A fixed port rather than a random one, because the request is expected there; start
        // throws if the port is already taken.
        api.start(8099);
        // Reset before the session is stored, so that nothing an earlier test saved, such as the
        // "throttle-review-manager" timestamp the third test reads, carries over.
        freshPreferences();
        // These values are what review() later expects: "Bearer token-1" in authorization and
        // "community-9" in community-id.
        new LayersAuthService(RuntimeEnvironment.getApplication()).setSession("token-1", "community-9");
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
        // Cleared again so a later test in the same process does not start with this test's
        // throttle timestamp.
        freshPreferences();
    }

    /** PreferencesManager is process-wide and keeps the preferences object of an earlier test: drop it. */
    private static void freshPreferences() throws Exception {
        // Reflection on the private field m_preferences: if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        Field preferences = PreferencesManager.class.getDeclaredField("m_preferences");
        preferences.setAccessible(true);
        preferences.set(PreferencesManager.getInstance(), null);
        // init runs after the field is nulled, against the application of the current Robolectric
        // run.
        PreferencesManager.init(RuntimeEnvironment.getApplication());
    }

    private static JSObject ask(PortalActivity portal) {
        // Sends requestStoreReview over the portal bridge with empty options and blocks until the
        // page-side response arrives; the result carries success and, on rejection, payload.
        return PortalHost.awaitResponse(PortalHost.send(portal, "requestStoreReview", new JSObject()));
    }

    /**
     * session is the expected "session" field of the body, and null means the body must have none;
     * community is the expected community-id header.
     */
    private JSONObject review(String session, String community) throws Exception {
        // Releasing the latch here, after the test's clicks, is what lets the dispatcher answer.
        clicked.countDown();
        // Polls for up to 10 seconds (10,000,000,000 ns), idling the portal looper between checks,
        // until the LayersApiClient tag has logged a message starting with "Sent review".
        for (long end = System.nanoTime() + 10_000_000_000L; ShadowLog.getLogsForTag(LayersApiClient.class.getName())
                .stream().noneMatch(l -> l.msg.startsWith("Sent review")); PortalHost.idle()) {
            assertTrue("no answer reached the app", System.nanoTime() < end);
        }
        // The answer has been given, so the request is already recorded; the timeout only guards
        // against none having arrived.
        RecordedRequest request = api.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /v2/whitelabel/review", request.getMethod() + " " + request.getPath());
        assertEquals("Bearer token-1", request.getHeader("authorization"));
        // The first test expects "", not null: getHeader returns null for an absent header, so the
        // header must be sent with an empty value.
        assertEquals(community, request.getHeader("community-id"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // opt returns null for an absent key, so passing null checks that the body carries no
        // session.
        assertEquals(session, body.opt("session"));
        return body;
    }

    @Test
    public void layersCoreYesPostsRatingOneThenOpensStoreListing() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // The call succeeds before any button is pressed: the dialog is shown and the call is
        // answered at once.
        assertTrue(AppHost.call(activity, "LayersCore", "requestStoreReview", null).getBool("success"));
        // The community is cleared after the call but before the click, and review(null, "") then
        // expects an empty community-id, so the header is read when the review is sent.
        new LayersAuthService(activity).setCommunity(null); // none chosen yet
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button sends rating 1 with no feedback.
        dialog.findViewById(R.id.reviewButtonPositive).performClick();

        JSONObject body = review(null, "");
        assertEquals(1, body.getInt("rating"));
        assertTrue(body.isNull("feedback"));
        JSONObject origin = body.getJSONObject("origin");
        assertEquals("android", origin.getString("platform"));
        assertEquals(activity.getPackageName(), origin.getString("bundleId"));
        // origin identifies the app by package name and by the versionName from its own
        // PackageInfo.
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                origin.getString("version"));

        // No Play Store here: the review library fails and the store listing opens instead, once.
        List<String> opened = new ArrayList<>();
        // Loops for up to 10 seconds, until a VIEW intent has been seen and the dialog has closed,
        // draining every started activity each pass and keeping only the data URIs of ACTION_VIEW
        // intents.
        long end = System.nanoTime() + 10_000_000_000L;
        while ((opened.isEmpty() || dialog.isShowing()) && System.nanoTime() < end) {
            AppHost.idle();
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) opened.add(i.getDataString());
            }
        }
        AppHost.idle();
        // One more idle starts nothing further, and the list holds exactly one URI, so the listing
        // opens exactly once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("market://details?id=" + activity.getPackageName()), opened);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void portalNoOpensFormWhoseSendPostsRatingZeroWithText() throws Exception {
        // The "request-review" feature is what allows the bridge call; the third test shows the
        // rejection without it.
        PortalActivity portal = PortalHost.launch(PortalHost.intent(URL, "request-review")).get();
        assertTrue(ask(portal).getBool("success"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative button turns the dialog into a feedback form whose send button starts
        // disabled.
        dialog.findViewById(R.id.reviewButtonNegative).performClick();

        TextView send = dialog.findViewById(R.id.reviewFeedbackSend);
        TextView input = dialog.findViewById(R.id.reviewFeedbackInput);
        assertFalse(send.isEnabled());
        // Spaces and a newline alone count as empty text.
        input.setText(" \n ");
        assertFalse(send.isEnabled());
        input.setText("Não achei o boletim");
        assertTrue(send.isEnabled());
        send.performClick();
        // The portal launch sends session "session-1", and the community comes from the session
        // stored in setUp.
        JSONObject body = review("session-1", "community-9");
        assertEquals(0, body.getInt("rating"));
        // The feedback arrives exactly as typed, non-ASCII characters included.
        assertEquals("Não achei o boletim", body.getString("feedback"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reviewNeedsFeatureShowsOncePer30DaysAndFormCloseSendsNoText() throws Exception {
        // Launched without "request-review".
        PortalActivity plain = PortalHost.launch(PortalHost.intent(URL)).get();
        JSObject rejected = ask(plain);
        assertEquals(false, rejected.getBool("success"));
        assertEquals("Review can only be called by an app with permissions", rejected.getString("payload"));
        // The rejection opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        PortalActivity portal = PortalHost.launch(PortalHost.intent(URL, "request-review")).get();
        ask(portal);
        // The second call falls inside the 30-day window, so across both calls only one dialog is
        // ever shown.
        ask(portal);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The timestamp is stored as a float, which keeps 24 significant bits; a millisecond value
        // between 2^40 and 2^41 is rounded to multiples of 2^17 ms (about two minutes), which the
        // one-hour tolerance below absorbs.
        float next = PreferencesManager.getInstance().getPreference("throttle-review-manager", 0f);
        // Expected next time: now plus 30 × 86,400,000 = 2,592,000,000 ms.
        assertEquals(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), next, TimeUnit.HOURS.toMillis(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.reviewButtonNegative).performClick();
        // Closing the feedback form still posts a review: rating 0 and null feedback.
        dialog.findViewById(R.id.negativeReviewCloseButton).performClick();
        JSONObject body = review("session-1", "community-9");
        assertEquals(0, body.getInt("rating"));
        assertTrue(body.isNull("feedback"));
        assertFalse(dialog.isShowing());
    }
}
