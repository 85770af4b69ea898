/*
 * Drives PortalActivity under Robolectric and plays the WebView's part. It calls the WebViewClient
 * and WebChromeClient callbacks directly and posts page requests through the bridge with
 * PortalHost. Assertions read the activity's views, the shadow WebView's last loaded URL and
 * evaluated scripts, the bottom sheet's state and the activity's result. Every launch is kept in
 * `launched` so that the controller's executor can be stopped after each test. Every JS dialog
 * result is kept in `results`, in creation order, so that `answers()` can report how each one was
 * settled.
 */
package digital.layers.Portal;

import static digital.layers.Portal.PortalHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.getcapacitor.JSObject;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import digital.layers.Portal.Web.WebMessage;
import digital.layers.Portal.Web.WebPromise;
import digital.layers.Portal.Web.WebViewBridge;

import education.layers.app.RecordingShadowWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Portal screen, portal bridge, links, page dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    /**
     * The portal URL every launch loads. Tests append paths to it to make links on the same
     * origin.
     */
    private static final String LOCATION = "https://portal.example.com/app/";
    /**
     * The bundled error page the activity loads in place of the portal. Its appIcon query holds
     * the intent's icon URL, percent-encoded, and tests compare it with the last loaded URL.
     */
    private static final String ERROR_PAGE =
            "file:///android_asset/public/portalOnError.html?appIcon=https%3A%2F%2Fportal.example.com%2Ficon.png";
    /**
     * Every activity started through launch(), so that stopTimeouts can reach each controller's
     * executor.
     */
    private final List<PortalActivity> launched = new ArrayList<>();
    /**
     * Dialog results handed to the chrome client, in the order result() made them. answers()
     * reports them by that same index.
     */
    private final List<JsPromptResult> results = new ArrayList<>();

    @After // the controllers' real-time 30 s timers must not fire into later tests
    public void stopTimeouts() {
        // The executor is read from the activity's `controller` field by reflection. shutdownNow
        // drops the loading-timeout tasks still queued on it.
        for (PortalActivity a : launched) field(a, "scheduledTaskExecutor", ScheduledExecutorService.class).shutdownNow();
    }

    @Test
    public void opensWithParamsLoadsLocationAndTakesPageThemeColor() {
        Intent intent = intent(LOCATION);
        intent.putExtra("description", "Notas e faltas");
        PortalActivity a = launch(intent);
        WebViewBridge web = webView(a);
        assertEquals(false, RecordingShadowWebView.debugging); // not a debuggable build
        assertEquals("Portal de teste", text(a, R.id.portalTitle));
        assertEquals("Notas e faltas", text(a, R.id.portalSubTitle));
        assertTrue(icon(a).contains("uri=https://portal.example.com/icon.png,"));
        assertEquals(LOCATION, url(web));
        assertEquals(View.VISIBLE, shown(a, R.id.progressBar));

        // A title from the intent wins over the page's own title, so the header keeps the extra.
        chromeClient(a).onReceivedTitle(web, "Outro título");
        assertEquals("Portal de teste", text(a, R.id.portalTitle));
        webViewClient(a).onPageFinished(web, LOCATION);
        // onPageFinished evaluated a script on the page, and the page's JSON reply goes to that
        // script's callback. Its themeColor becomes the status bar colour, the progress bar hides
        // and the WebView shows.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"themeColor\":\"#336699\"}");
        assertEquals(Color.parseColor("#336699"), a.getWindow().getStatusBarColor());
        assertEquals(View.INVISIBLE, shown(a, R.id.progressBar));
        assertEquals(View.VISIBLE, web.getVisibility());
        // A reply with no themeColor resets the status bar to white.
        webViewClient(a).onPageFinished(web, LOCATION + "sem-cor");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        assertEquals(Color.WHITE, a.getWindow().getStatusBarColor());
    }

    @Test
    public void withoutTitleOpensAndSyncsPageTitleAndIcon() {
        Intent intent = intent(LOCATION);
        intent.removeExtra("title");
        intent.removeExtra("icon");
        // A description of only spaces counts as none, so the subtitle is hidden.
        intent.putExtra("description", "  ");
        PortalActivity a = launch(intent);
        WebViewBridge web = webView(a);
        assertEquals(View.GONE, shown(a, R.id.portalSubTitle));
        WebChromeClient chrome = chromeClient(a);
        chrome.onReceivedTitle(web, "Diário de classe");
        // A "layers:error" title is not taken, so both the header and the activity title keep the
        // previous page title.
        chrome.onReceivedTitle(web, "layers:error");
        assertEquals("Diário de classe", text(a, R.id.portalTitle));
        assertEquals("Diário de classe", a.getTitle().toString());
        // With no icon extra, the page's touch icon becomes the header icon.
        chrome.onReceivedTouchIconUrl(web, "https://portal.example.com/touch.png", true);
        assertTrue(icon(a).contains("uri=https://portal.example.com/touch.png,"));
    }

    @Test
    public void unfinishedLoadingOrFailedMainFrameShowsErrorPage() {
        // With the "manually-control-loading" feature, onPageFinished alone leaves the progress
        // bar up until the page says it is ready.
        PortalActivity a = launch(intent(LOCATION, "manually-control-loading"));
        WebViewBridge web = webView(a);
        webViewClient(a).onPageFinished(web, LOCATION);
        assertEquals(View.VISIBLE, shown(a, R.id.progressBar));
        // The controller's pending timeout is due in about 30 s, with a tolerance of 1 s. Running
        // it at once and idling loads the error page.
        ScheduledFuture<?> timeout = field(a, "loadingTimeoutFuture", ScheduledFuture.class);
        assertEquals(30, timeout.getDelay(TimeUnit.SECONDS), 1);
        ((Runnable) timeout).run(); // the app's own task, run now instead of after 30 s
        idle();
        assertEquals(ERROR_PAGE, url(web));

        a = launch(intent(LOCATION, "manually-control-loading"));
        web = webView(a);
        // A "ready" request from the page hides the progress bar. After that, running the timeout
        // leaves the portal loaded.
        awaitResponse(send(a, "ready", null));
        assertEquals(View.INVISIBLE, shown(a, R.id.progressBar));
        ((Runnable) field(a, "loadingTimeoutFuture", ScheduledFuture.class)).run();
        idle();
        assertEquals(LOCATION, url(web));
        // An error on a subresource keeps the portal. Only a main-frame error switches to the
        // error page.
        webViewClient(a).onReceivedError(web, request("https://cdn.example.com/x.js", false), null);
        assertEquals(LOCATION, url(web));
        webViewClient(a).onReceivedError(web, request(LOCATION, true), null);
        assertEquals(ERROR_PAGE, url(web));
    }

    @Test
    public void backCloseButtonAndKeyboard() {
        PortalActivity a = launch(intent(LOCATION));
        WebViewBridge web = webView(a);
        View root = a.findViewById(R.id.rootView);
        // The WebView's normal bottom margin, kept to compare after the keyboard closes.
        int margin = margin(web);
        // Shrinking the root 300 px below the window height reads as the keyboard opening: the
        // sheet hides and the margin drops to 0. Restoring MATCH_PARENT collapses the sheet and
        // restores the margin.
        resize(root, root.getRootView().getHeight() - 300);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(a));
        assertEquals(0, margin(web));
        resize(root, ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(a));
        assertEquals(margin, margin(web));

        // While a page alert is open, the close button does not finish the activity, and after
        // back the alert has been answered as cancelled.
        chromeClient(a).onJsAlert(web, LOCATION, "Oi", result());
        a.findViewById(R.id.close).performClick();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertEquals(Arrays.asList("cancel"), answers());
        // With WebView history, back goes back one page and the activity stays open.
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // Close with no dialog open finishes the activity with RESULT_OK.
        a.findViewById(R.id.close).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // A fresh launch has no history, so back finishes the activity.
        a = launch(intent(LOCATION));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeAnswersPageRequests() throws Exception {
        Intent intent = intent(LOCATION);
        intent.putExtra("userId", "user-1");
        intent.putExtra("accountId", "account-1");
        intent.putExtra("accountToken", "token-1");
        intent.putExtra("preferredTimezone", "America/Sao_Paulo");
        PortalActivity a = launch(intent);
        // The setup payload echoes the intent extras and adds platform and placement.
        JSObject setup = awaitResponse(send(a, "setup", null)).getJSObject("payload");
        // `expected` holds key/value pairs compared by toString, so list extras appear as JSON
        // arrays. The loop below steps through it two at a time.
        String[] expected = {"platform", "android", "placement", "mobile:launcher", "communityId", "community-1",
            "session", "session-1", "userId", "user-1", "accountId", "account-1", "preferredTimezone",
            "America/Sao_Paulo", "preferredLanguages", "[\"pt-BR\"]", "features", "[]"};
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i + 1], setup.get(expected[i]).toString());
        assertEquals("pong", awaitResponse(send(a, "ping", null)).getString("payload"));
        assertTrue(awaitResponse(send(a, "update", null)).getBool("success"));
        // Without the "access-account-token" feature the token request fails with this message. An
        // unknown method is answered with "invalid method: " and its name.
        JSObject token = awaitResponse(send(a, "getAccountToken", null));
        assertFalse(token.getBool("success"));
        assertEquals("Can not request account token! Missing \"access-account-token\" portal feature", token.getString("payload"));
        assertEquals("invalid method: fly", awaitResponse(send(a, "fly", null)).getString("payload"));

        // The same intent object is relaunched with only the features changed, so the token extra
        // is still there.
        intent.putStringArrayListExtra("features", new ArrayList<>(Arrays.asList("access-account-token")));
        a = launch(intent);
        assertEquals("token-1", awaitResponse(send(a, "getAccountToken", null)).getString("payload"));
    }

    @Test
    public void pageClosesGoesToPathAndReloads() {
        PortalActivity a = launch(intent(LOCATION));
        WebViewBridge web = webView(a);
        // A main-frame error first puts the error page up, so that "reload" loading LOCATION again
        // is visible in the last URL.
        webViewClient(a).onReceivedError(web, request(LOCATION, true), null);
        assertTrue(awaitResponse(send(a, "reload", null)).getBool("success"));
        assertEquals(LOCATION, url(web));
        // A "close" request finishes the activity with RESULT_OK and returns its payload, as a
        // JSON string, under RESULT_PAYLOAD.
        send(a, "close", new JSObject().put("saved", true));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("{\"saved\":true}", shadowOf(a).getResultIntent().getStringExtra(PortalActivity.RESULT_PAYLOAD));

        a = launch(intent(LOCATION));
        // A "go" request finishes the activity and returns the path under RESULT_GO_TO_PATH.
        send(a, "go", "/notas");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("/notas", shadowOf(a).getResultIntent().getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
    }

    @Test
    public void requestsToPageSettleFromItsResponses() {
        WebViewBridge web = webView(launch(intent(LOCATION)));
        // App-to-page requests. Each WebPromise keeps its message, whose id the page must echo
        // back.
        WebPromise asked = web.send(new WebMessage("getColor"));
        WebPromise refused = web.send(new WebMessage("share", "texto"));
        // Idling lets the bridge evaluate its dispatch scripts. The last event is the second
        // request, "share".
        idle();
        JSObject sent = events().get(events().size() - 1);
        assertEquals("request", sent.getString("type"));
        assertEquals("share", sent.getString("method"));
        assertEquals(refused.getMessage().id, sent.getString("id"));
        // The responses arrive in reverse order and are matched to their promises by id. A failed
        // response rejects its promise with the payload as the message.
        web.send("{\"layers\":true,\"type\":\"response\",\"id\":\"" + refused.getMessage().id
                + "\",\"method\":\"share\",\"success\":false,\"payload\":\"negado\"}");
        web.send("{\"layers\":true,\"type\":\"response\",\"id\":\"" + asked.getMessage().id
                + "\",\"method\":\"getColor\",\"success\":true,\"payload\":\"azul\"}");
        assertEquals("azul", asked.getResult());
        assertTrue(refused.isRejected());
        // The handler is added after the promise was rejected. Its assertion checks that the
        // rejection message is the payload.
        refused.addRejectHandler((p, e) -> assertEquals("negado", e.getMessage()));
    }

    @Test
    public void linksLoadInPlaceAskOrOpenApps() {
        Intent intent = intent(LOCATION);
        // A wildcard host pattern lets subdomains of layers.example load in place.
        intent.putStringArrayListExtra("origins", new ArrayList<>(Arrays.asList("*.layers.example")));
        PortalActivity a = launch(intent);
        WebViewBridge web = webView(a);
        WebViewClient client = webViewClient(a);
        // Returning false lets the WebView load the URL itself, for both the portal's own origin
        // and a matching origin, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(LOCATION + "notas", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://id.layers.example/login", true)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Another https origin is held back. A sheet shows its origin, and only the positive
        // button starts an ACTION_VIEW for the full URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://outro.example.com/pagina", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("https://outro.example.com", text(a, R.id.actionTitle));
        a.findViewById(R.id.btnPositive).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://outro.example.com/pagina", view.getDataString());

        // A mailto link is handed to another app at once, with no prompt.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:secretaria@escola.example", true)));
        assertEquals("mailto:secretaria@escola.example", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a.getApplication()).checkActivities(true); // no app takes the next scheme
        // The link is still taken over even though no app can open the scheme.
        assertTrue(client.shouldOverrideUrlLoading(web, request("zoommtg://join", true)));

        // After a main-frame error, the "layers:reload" scheme reloads the portal location.
        client.onReceivedError(web, request(LOCATION, true), null);
        assertTrue(client.shouldOverrideUrlLoading(web, request("layers:reload", true)));
        assertEquals(LOCATION, url(web));
    }

    @Test
    public void pageDialogsShowInSheetAndAnswerThePage() {
        PortalActivity a = launch(intent(LOCATION));
        WebViewBridge web = webView(a);
        WebChromeClient chrome = chromeClient(a);
        // An ACTION_DOWN used to probe whether the WebView's touch listener swallows touches while
        // a dialog is open.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Markup in the alert is shown as plain text. An alert gets neither the action group, the
        // input nor the negative button, and the sheet expands.
        assertTrue(chrome.onJsAlert(web, LOCATION, "<b>Olá</b> mundo", result()));
        settle();
        assertEquals("Olá mundo", text(a, R.id.message));
        assertEquals(View.GONE, shown(a, R.id.actionGroup));
        assertEquals(View.GONE, shown(a, R.id.inputTextGroup));
        assertEquals(View.GONE, shown(a, R.id.btnNegative));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(a));
        // Touches on the WebView are consumed while the dialog is up, and pass through again once
        // OK collapses the sheet.
        assertTrue(shadowOf(web).getOnTouchListener().onTouch(web, touch));
        a.findViewById(R.id.btnPositive).performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(a));
        assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, touch));

        // The first confirm is refused with the negative button.
        chrome.onJsConfirm(web, LOCATION, "Sair?", result());
        a.findViewById(R.id.btnNegative).performClick();
        // A second confirm is left open, and the prompt that follows cancels it.
        chrome.onJsConfirm(web, LOCATION, "Sair?", result());
        // A prompt shows the input group filled with the page's default value.
        chrome.onJsPrompt(web, LOCATION, "Nome?", "Ana", result());
        assertEquals(View.VISIBLE, shown(a, R.id.inputTextGroup));
        assertEquals("Ana", text(a, R.id.dialogInputText));
        ((TextView) a.findViewById(R.id.dialogInputText)).setText("");
        // An emptied input is confirmed as an empty string, not cancelled.
        a.findViewById(R.id.btnPositive).performClick();
        // The alert is confirmed with no string (ok:null), the first confirm is refused, the
        // replaced confirm is cancelled, and the prompt is confirmed with "".
        assertEquals(Arrays.asList("ok:null", "cancel", "cancel", "ok:"), answers());
    }

    /**
     * Launches through PortalHost and records the activity so that stopTimeouts can shut down its
     * executor.
     */
    private PortalActivity launch(Intent intent) {
        PortalActivity a = PortalHost.launch(intent).get();
        launched.add(a);
        return a;
    }

    /**
     * Reads a field of the activity's `controller` object by reflection and casts it to the asked
     * type.
     */
    private static <T> T field(PortalActivity a, String name, Class<T> type) {
        return type.cast(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "controller"), name));
    }

    /**
     * A prompt result whose receiver does nothing. It is stored so that answers() can inspect it
     * later, and the same object is returned.
     */
    private JsPromptResult result() {
        results.add(new JsPromptResult(r -> { }));
        return results.get(results.size() - 1);
    }

    /**
     * Maps each stored result in order: "cancel" if the shadow saw a cancel, "ok:" plus the string
     * result if confirmed, and "open" if it was not answered.
     */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (JsPromptResult r : results) {
            answers.add(shadowOf((JsResult) r).wasCancelled() ? "cancel" : r.getResult() ? "ok:" + r.getStringResult() : "open");
        }
        return answers;
    }

    /**
     * The Fresco controller's toString contains the image URI, which the tests match as "uri=...,"
     * text.
     */
    private static String icon(Activity a) {
        return String.valueOf(((SimpleDraweeView) a.findViewById(R.id.portalIcon)).getController());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int sheetState(Activity a) {
        return BottomSheetBehavior.from(a.findViewById(R.id.bottomSheet)).getState();
    }

    /**
     * The last URL passed to a load call on the shadow, not what the page navigated to.
     */
    private static String url(WebViewBridge web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    private static int margin(WebViewBridge web) {
        return ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin;
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Changes the root's layout height and lets layout and posted work run.
     */
    private static void resize(View root, int height) {
        root.getLayoutParams().height = height;
        root.requestLayout();
        settle();
    }

    private static void settle() {
        // Runs main-looper tasks due within the next second, so that bottom sheet state changes
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A request for the given URL and frame kind. It is always a GET with a gesture, never a
     * redirect, and has no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
