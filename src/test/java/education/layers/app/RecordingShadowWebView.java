/*
 * A Robolectric shadow for WebView that records each evaluated script in one static list shared by
 * all WebViews, and the last remote-debugging flag, then passes the script on to the stock shadow.
 * Tests read these static fields to see what the app sent to the page.
 */
package education.layers.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script evaluated in any WebView, in order, since the page's part is played by tests. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    /**
     * Nothing here clears this list, so it also holds scripts from earlier launches in the same
     * process unless a test clears it.
     */
    public static final List<String> scripts = new ArrayList<>();
    /** What the app last set for remote debugging of WebViews. */
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The list is locked while adding, so scripts evaluated on other threads don't corrupt the
        // ArrayList; readers should take the same lock.
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
