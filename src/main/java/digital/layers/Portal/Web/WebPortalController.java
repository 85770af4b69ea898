/*
 * Runs a WebView that hosts a portal page: it sets up settings and clients, decides which
 * navigations stay in the view, serves pages from a web archive when one is active, and exposes
 * named methods that page scripts call through WebViewBridge. load() arms a 30-second timeout and
 * then either fetches an archive through WebArchiveStore or loads params.location directly. The
 * timeout shows the bundled error page unless finishLoading runs first, either from onPageFinished
 * or from the page's "ready" call. Title, icon, theme color, dialogs, downloads and close requests
 * go to WebPortalDelegate. The webArchive field is shared state: it is set by an archive load,
 * cleared by a URL load, and read during request interception.
 */
package digital.layers.Portal.Web;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.common.util.UriUtil;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalParams;
import digital.layers.Portal.PortalUtil;
import digital.layers.Portal.WebArchive.WebArchive;
import digital.layers.Portal.WebArchive.WebArchiveStore;
import digital.layers.Portal.WebArchive.WebResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPortalController {
  /**
   * Marks the main document request of an archive load. shouldInterceptRequest checks only whether
   * the header is present.
   */
  public final static String HEADER_X_WEBARCHIVE_MAIN = "x-webarchive-main";
  private static final long LOADING_TIMEOUT = 30; // in seconds
  /**
   * Added after the WebView's default user agent string.
   */
  private static final String USER_AGENT_TAG = "LayersPortal Android";

  private static final String ASSET_ERROR_PAGE = "file:///android_asset/public/portalOnError.html";
  private static final String TAG = "WebPortalController";

  private static final String PORTAL_INFO_PLATFORM = "android";
  private static final String PORTAL_INFO_PLACEMENT = "mobile:launcher";
  
  private final WebPortalDelegate delegate;
  private final PortalActivity ctx;
  private final WebViewBridge webView;
  private final PortalParams params;
  private WebChromeClient webChromeClient;
  private WebViewClient webViewClient;
  private DownloadListener webDownloadListener;
  /**
   * Non-null while the current page is served from an archive; isOffline reports exactly this.
   */
  private WebArchive webArchive;
  private WebArchiveStore webArchiveStore;
  
  /**
   * Seconds as a fraction, used only to log how long a load took.
   */
  private double startLoadAt;
  private String icon;
  private String title;
  private int themeColor;
  /**
   * Returned by the touch listener, so true consumes every touch on the view.
   */
  private boolean blockedUI = false;
  private boolean networkConnected = true;
  private final ScheduledExecutorService scheduledTaskExecutor = Executors.newSingleThreadScheduledExecutor();
  private ScheduledFuture<?> loadingTimeoutFuture;
  /**
   * Reset in onPageStarted and set by finishLoading; the timeout task checks it.
   */
  private boolean finishedLoading = false;
  
  /**
   * Any pending timeout is cancelled first, so only one is armed at a time.
   */
  public void setTimeout() {
    if (loadingTimeoutFuture != null) {
      loadingTimeoutFuture.cancel(true);
    }
    // The task fires on the executor thread and switches to the UI thread, because goToErrorPage
    // drives the WebView.
    loadingTimeoutFuture = scheduledTaskExecutor.schedule(() -> ctx.runOnUiThread(() -> {
      if (!finishedLoading) {
        goToErrorPage();
      }
    }), LOADING_TIMEOUT, TimeUnit.SECONDS);
  }
  
  public WebPortalController(PortalActivity ctx, PortalParams params, WebViewBridge webView, WebPortalDelegate delegate) {
    this.ctx = ctx;
    this.delegate = delegate;
    this.webView = webView;
    this.params = params;
    
    // All setup runs here, so the delegate gets the first icon, title and theme color callbacks
    // before the constructor returns.
    initWebViewSettings();
    initWebChromeClient();
    initWebViewClient();
    initWebDownloadListener();
    initMetadata();
    initTouchListener();
    initWebPromiseMethods();
    initWebArchiveStore();
  }
  
  public void load(String url) {
    Log.i(TAG, "▶️ load (URL): " + url);
    // For example, 1500 ms becomes 1.5.
    startLoadAt = System.currentTimeMillis() / 1000.0;
    try {
      // Clearing the archive sends this URL load to the network in shouldInterceptRequest and
      // makes isOffline false.
      webArchive = null;
      webView.stopLoading();
    } catch (Exception ignore) {}
    delegate.onBeforeStartLoading(url);
    webView.loadUrl(url);
    // History is cleared on every top-level load, so canGoBack in goBack only covers navigation
    // after this load.
    webView.clearHistory();
  }
  
  public void load(WebArchive webArchive, String location) {
    Log.i(TAG, "▶️ load (Webarchive): " + location);
    try {
      webView.stopLoading();
    } catch (Exception ignore) {}
    
    // webArchive.load() runs on a background thread. Every WebView step is posted back to the
    // view's thread.
    final Thread t = new Thread(() -> {
      // A false result is treated as fatal. The error page is then loaded without the appIcon
      // parameter that goToErrorPage adds.
      final boolean fatal = !webArchive.load();
      if (fatal) {
        webView.post(() -> load(ASSET_ERROR_PAGE));
        return;
      }
  
      webView.post(() -> {
        // An explicit location takes precedence over the archive's own URI.
        final String url = location != null ? location : webArchive.getUri().toString();
        delegate.onBeforeStartLoading(url);
        // Set only after a successful archive load, and on the view's thread, so interception
        // never sees a half-loaded archive.
        this.webArchive = webArchive;
        final WebResource main = webArchive.getMainWebResource();
        Log.i(TAG, "▶️ load (Webarchive in thread): " + location);
        webView.loadUrl(url, new HashMap<String, String>() {{
          // The value names the main resource URL, but interception only tests whether the header
          // exists.
          put(HEADER_X_WEBARCHIVE_MAIN, "yes; " + main.URL);
        }});
        webView.clearHistory();
      });
    });
    t.start();
  }

  /**
   * The archive is fetched from baseLocation but shown under location. If either URL is malformed,
   * params.location loads as a plain URL instead.
   */
  private void loadWebArchive() {
    startLoadAt = System.currentTimeMillis() / 1000.0;
    URL location;
    URL distribution;
    try {
      location = new URL(params.location);
      distribution = new URL(params.baseLocation);
    } catch (MalformedURLException e) {
      load(params.location);
      return;
    }
    Log.i(TAG, "▶️ loadWebArchive");
    final long startTime = System.currentTimeMillis();
    // Store callbacks may arrive off the UI thread, so each action is posted to the view.
    webArchiveStore.load(distribution, new WebArchiveStore.WebArchiveLoaderDelegate() {
      @Override
      public void didMissCachedVersion() {
        Log.i(TAG, "⏰ didMissCachedVersion: " + (System.currentTimeMillis() - startTime) + "ms");
      }

      @Override
      public void didReceiveVersion(WebArchive webArchive) {
        Log.i(TAG, "⏰ didReceiveVersion: " + (System.currentTimeMillis() - startTime) + "ms");
        webView.post(() -> load(webArchive, location.toString()));
      }

      @Override
      public void didReceiveNewVersion(WebArchive webArchive) {
        Log.i(TAG, "⏰ didReceiveNewVersion: " + (System.currentTimeMillis() - startTime) + "ms");
        // A newer version is not loaded here; the delegate decides whether to switch.
        webView.post(() -> delegate.onAskUpdateWebArchiveVersion(webArchive));
      }

      @Override
      public void didFailProvisioning() {
        Log.i(TAG, "⏰ didFailProvisioning: " + (System.currentTimeMillis() - startTime) + "ms");
        // If provisioning fails, the same location loads from the network.
        webView.post(() -> load(location.toString()));
      }
    });
  }

  /**
   * Main entry point: the timeout is armed before the "webarchive" feature picks the loading path.
   */
  public void load() {
    setTimeout();
    if (params.hasFeature("webarchive")) {
      loadWebArchive();
    } else {
      load(params.location);
    }
  }
  
  /**
   * At the first page of the current load, back closes the portal.
   */
  public void goBack() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      close();
    }
  }
  
  public void close() {
    Log.i(TAG, "close");
    if (ASSET_ERROR_PAGE.equals(webView.getUrl())) {
      delegate.onCloseRequested(null);
    } else {
      delegate.onCloseRequested(null);
    }
  }
  
  /** Ends the loading timer's thread when the portal closes. */
  public void destroy() {
    scheduledTaskExecutor.shutdownNow();
  }
  
  public void setBlocked(boolean block) {
    blockedUI = block;
  }
  
  /**
   * Reports an archive as the page source, independent of setNetworkConnected.
   */
  public boolean isOffline() {
    return webArchive != null;
  }
  
  private void setIcon(String iconUrl) {
    // The delegate is told only about changes; Objects.equals handles null on both sides.
    if (!Objects.equals(icon, iconUrl)) {
      icon = iconUrl;
      delegate.onIconUpdated(iconUrl);
    }
  }
  
  private void setTitle(String title) {
    // Null titles, and titles beginning with "about:" or "layers:", never reach the delegate.
    if (title == null || title.startsWith("about:") || title.startsWith("layers:")) return;
    if (Objects.equals(this.title, title)) return;
    this.title = title;
    delegate.onTitleUpdated(title);
  }
  
  private void setThemeColor(int themeColor) {
    // The field starts at 0. initMetadata replaces an unset (0) params color with -1, so the first
    // call always differs and notifies the delegate.
    if (themeColor != this.themeColor) {
      this.themeColor = themeColor;
      delegate.onThemeColorUpdated(themeColor);
    }
  }
  
  public void setNetworkConnected(boolean connected) {
    this.networkConnected = connected;
    // Posted to the main looper because the WebView is touched there, while callers may be on any
    // thread. The lambda reads the field when it runs.
    new Handler(Looper.getMainLooper()).post(() -> webView.setNetworkAvailable(networkConnected));
  }
  
  /**
   * Returns true to cancel the WebView navigation and false to let it proceed. The checks run in
   * order, so "layers:" URLs are handled before the scheme and host tests.
   */
  private boolean shouldStopLoadingRequest(Uri url, boolean hasGesture) {
    if (url.toString().startsWith("layers:")) {
      // Only the exact "layers:reload" restarts loading; every other "layers:" URL goes to the
      // delegate as a command.
      if (url.toString().equals("layers:reload")) {
        load();
      } else {
        delegate.onLayersCommandRequested(url, hasGesture);
      }
      return true;
    }
    else if (!URLUtil.isNetworkUrl(url.toString())) {
      delegate.onOpenAppRequested(url, hasGesture);
      return true;
    }
    else if (PortalUtil.looksLikeDownloadable(url.toString())) {
      delegate.onDownloadRequested(url, null, null);
      return true;
    }
    else if (params.isTrustedDomain(url.getHost())) {
      delegate.onBeforeStartLoading(url.toString());
      return false;
    }
    else {
      delegate.onOpenLinkRequested(url, hasGesture);
      return true;
    }
  }
  
  private void detectMetaTags() {
    // The script returns an object whose themeColor comes from the first meta tag found,
    // preferring "layers:theme-color" over "theme-color". It is undefined when neither tag exists.
    final String code = "(() => {\n" +
      "    function getMetaTag(names) {\n" +
      "      for (let name of names) {\n" +
      "        let tag = document.querySelector(`meta[name=\"${name}\"]`)\n" +
      "        if (tag) return tag\n" +
      "      }\n" +
      "      return null\n" +
      "    }\n" +
      "    return {\n" +
      "      themeColor: (getMetaTag(['layers:theme-color', 'theme-color']) || {}).content,\n" +
      "    }\n" +
      "})()";
    webView.evaluateJavascript(code, result -> {
      // A result that is empty or does not parse as an object leaves the theme color unchanged.
      if (result == null || result.isEmpty()) return;
      JSObject metaTags;
      try {
        metaTags = new JSObject(result);
      } catch (Exception e) {
        return;
      }
      try {
        // parseColor throws on an empty or invalid value; a missing tag gives "". Either way the
        // params color, or -1 if unset, is used.
        setThemeColor(Color.parseColor(metaTags.getString("themeColor", "")));
      } catch (Exception e) {
        setThemeColor(params.themeColor != 0 ? params.themeColor : -1);
      }
    });
  }
  
  private void initWebViewSettings() {
    final WebSettings settings = webView.getSettings();
    webView.setBackgroundColor(Color.parseColor("#E0E0E0"));
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // Geolocation is enabled only for portals with the "geolocation" feature.
    settings.setGeolocationEnabled(params.hasFeature("geolocation"));
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    settings.setUserAgentString(settings.getUserAgentString() + " " + USER_AGENT_TAG);
  }
  
  private void initWebChromeClient() {
    webChromeClient = new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView window) {
        Log.i(TAG, "WebChromeClient onCloseWindow ");
        // A script calling window.close() ends up as a close request with no payload.
        delegate.onCloseRequested(null);
      }
  
      @Override
      public void onReceivedTitle(WebView view, String title) {
        // Title and icon syncing are opt-in through the "sync-title" and "sync-icon" features.
        if (params.hasFeature("sync-title")) {
          setTitle(title);
        }
      }
  
      @Override
      public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (params.hasFeature("sync-icon")) {
          setIcon(url);
        }
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The delegate's return value tells the WebView whether it handled the dialog.
        return delegate.onJsAlert(message, result);
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.onJsConfirm(message, result);
      }

      @Override
      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.onJsPrompt(message, defaultValue, result);
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return delegate.onShowFileChooser(filePathCallback, fileChooserParams);
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        delegate.onPermissionRequested(request);
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestedCanceled(request);
      }
    };
    webView.setWebChromeClient(webChromeClient);
  }

  private void goToErrorPage() {
    // The portal icon URL is passed to the error page, URL-encoded, as the appIcon query
    // parameter.
    load(ASSET_ERROR_PAGE + "?appIcon=" + Uri.encode(params.icon));
  }

  /**
   * Can run several times for one page (onPageFinished, "ready"). The delegate is notified each
   * time, and cancelling an already-cancelled timeout does nothing.
   */
  private void finishLoading() {
    finishedLoading = true;
    delegate.onLoadingFinished();
    if (loadingTimeoutFuture != null) {
      loadingTimeoutFuture.cancel(true);
    }
  }
  
  private void initWebViewClient() {
    webViewClient = new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Marks the new page as unfinished for the timeout, and clears web promises still open
        // from the previous page.
        finishedLoading = false;
        Log.i(TAG, "WebViewClient onPageStarted " + url);
        webView.clearWebPromises(new Exception("new page load"));
      }
      
      @Override
      public void onPageFinished(WebView view, String url) {
        // The error page counts as finished at once, with no meta tag detection.
        if (url.startsWith(ASSET_ERROR_PAGE)) {
          finishLoading();
        } else {
          Log.i(TAG, "WebViewClient onPageFinished " + (System.currentTimeMillis() / 1000 - startLoadAt) + "s " + url);
          detectMetaTags();
          // With "manually-control-loading", loading ends only when the page calls "ready". Until
          // then the timeout can still show the error page.
          if (!params.features.contains("manually-control-loading")) {
            finishLoading();
          }
        }
      }
      
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources are ignored; only a main frame failure shows the error page.
        if (!request.isForMainFrame()) return;
        goToErrorPage();
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return shouldStopLoadingRequest(request.getUrl(), request.hasGesture());
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // This overload carries no gesture information, so it is passed as false.
        return shouldStopLoadingRequest(Uri.parse(url), false);
      }
    
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResource resource;
        // Only GET requests are served from the archive; all others go to the network.
        if (webArchive != null && request.getMethod().equals("GET")) {
          // Used only in the log lines: the main resource URL inside the request URL is replaced
          // with "/".
          final String url = request.getUrl().toString().replace(webArchive.getMainWebResource().URL, "/");
          // Set by load(WebArchive, String), so only the first document request receives the main
          // resource.
          if (request.getRequestHeaders().containsKey(HEADER_X_WEBARCHIVE_MAIN)) {
            resource = webArchive.getMainWebResource();
            Log.i(TAG, "[serve main] " + request.getMethod() + " " + url);
          } else {
            Log.i(TAG, "[serve] " + request.getMethod() + " " + url);
            resource = webArchive.getResource(request.getUrl());
          }
          // Returning null lets the WebView fetch from the network when the archive has no match.
          if (resource != null) return resource.buildResponse();
        }
        Log.i(TAG, "[load external] " + request.getMethod() + " " + request.getUrl().toString());
        return null;
      }
    };
    webView.setWebViewClient(webViewClient);
  }
  
  private void initWebDownloadListener() {
    // Browser-started downloads forward the content disposition, but never a filename.
    webDownloadListener = (url, userAgent, contentDisposition, mimeType, contentLength) -> delegate.onDownloadRequested(Uri.parse(url), contentDisposition, null);
    webView.setDownloadListener(webDownloadListener);
  }
  
  private void initMetadata() {
    setIcon(params.icon);
    setTitle(params.title);
    setThemeColor(params.themeColor != 0 ? params.themeColor : -1);
  }
  
  private void initTouchListener() {
    // swallow touch events while the UI is blocked
    webView.setOnTouchListener((view, event) -> blockedUI);
  }

  /**
   * Each handler receives a call object p that carries the page's message and is settled with
   * resolve or reject.
   */
  private void initWebPromiseMethods() {
    // Answers the page's setup call with platform, placement, community, session, user, account
    // and locale data from params.
    webView.addMethodHandler("setup", p -> {
      final JSObject data = new JSObject();
  
      data.put("success", true);
      data.put("platform", PORTAL_INFO_PLATFORM);
      data.put("placement", PORTAL_INFO_PLACEMENT);
      data.put("communityId", params.communityId);
      data.put("features", new JSArray(params.features));
      data.put("session", params.session);
      data.put("userId", params.userId);
      data.put("accountId", params.accountId);
      data.put("preferredLanguages", new JSArray(params.preferredLanguages));
      data.put("preferredTimezone", params.preferredTimezone);
  
      p.resolve(data);
    });
  
    webView.addMethodHandler("ping", p -> p.resolve("pong"));
    webView.addMethodHandler("update", p -> p.resolve(null));
  
    webView.addMethodHandler("getAccountToken", p -> {
      // The account token is released only to portals with the "access-account-token" feature.
      if (!params.features.contains("access-account-token")) {
        p.reject(new Exception("Can not request account token! Missing \"access-account-token\" portal feature"));
        return;
      }
      p.resolve(params.accountToken);
    });
  
    webView.addMethodHandler("scanBarcode", p -> {
      try {
        // A payload that is not a JSONObject throws ClassCastException and is rejected. A null
        // payload falls back to the single mode, the back camera and a null message.
        final JSONObject payload = (JSONObject) p.getMessage().getPayload();
        final String message = payload == null ? null : payload.optString("message", "");
        final String modeString = (payload == null ? null : payload.optString("mode", "single"));
        final String cameraString = (payload == null ? null : payload.optString("camera", "back"));
        // Only the exact strings "continuous" and "front" select the alternatives; any other value
        // keeps the defaults.
        final WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode mode = modeString != null && modeString.equals("continuous") ?
          WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.CONTINUOUS :
          WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.SINGLE;
        final WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningCamera camera = cameraString != null && cameraString.equals("front") ?
          WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningCamera.FRONT :
          WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningCamera.BACK;
        // The call object is passed to the delegate instead of being resolved here.
        delegate.onStartBarcodeScanning(message, new WebPortalDelegate.BarcodeScanningOptions(camera, mode), p);
      } catch (Exception e) {
        p.reject(e);
      }
    });
  
    webView.addMethodHandler("close", p -> {
      if (p.getMessage().payload != null) delegate.onCloseRequested(p.getMessage().payload.toString());
      else delegate.onCloseRequested(null);
    });
  
    webView.addMethodHandler("go", p -> {
      try {
        // A payload that is not a string makes the cast fail, and the call is rejected with a
        // generic message.
        String path = (String) p.getMessage().getPayload();
        delegate.onGoRequested(path);
        p.resolve(null);
      } catch (Exception e) {
        e.printStackTrace();
        p.reject(new Exception("failed to go to path"));
      }
    });
  
    webView.addMethodHandler("reload", p -> {
      try {
        // The reload is queued on the UI thread, and the promise resolves without waiting for it.
        ctx.runOnUiThread(delegate::onReloadRequested);
        p.resolve(null);
      } catch (Exception e) {
        e.printStackTrace();
        p.reject(new Exception("Failed to reload"));
      }
    });
  
    webView.addMethodHandler("download", p -> {
      try {
        JSONObject payload = (JSONObject) p.getMessage().getPayload();
        Uri url;
        try {
          // Only network and data URIs are accepted. A missing payload or url field throws inside
          // this try and is rejected with "requires a valid url param".
          url = Uri.parse(payload.getString("url"));
          if (!UriUtil.isNetworkUri(url) && !UriUtil.isDataUri(url)) {
            p.reject(new Exception());
            return;
          }
        } catch (Exception e) {
          p.reject(new Exception("requires a valid url param"));
          return;
        }
        final String filename;
        final String contentDisposition;
        if (payload.has("filename")) {
          filename = payload.getString("filename");
          // For example, filename report.pdf gives: attachment; filename="report.pdf".
          contentDisposition = String.format("attachment; filename=\"%s\"", filename);
        } else {
          contentDisposition = null;
          filename = null;
        }
        delegate.onDownloadRequested(url, contentDisposition, filename);
        p.resolve(null);
      } catch (Exception e) {
        e.printStackTrace();
        p.reject(new Exception("failed to download file"));
      }
    });
  
    webView.addMethodHandler("requestStoreReview", p -> {
      final JSONObject payload = (JSONObject) p.getMessage().getPayload();
      try {
        // The description is optional; without a payload the delegate gets null.
        final String description = payload != null && payload.has("description") ? payload.getString("description") : null;
        delegate.onRequestedStoreReview(description);
        p.resolve(null);
      } catch (Exception e) {
        e.printStackTrace();
        p.reject(e);
      }
    });
  
    webView.addMethodHandler("ready", p -> {
      // Lets pages using "manually-control-loading" end loading and cancel the timeout.
      finishLoading();
      p.resolve(null);
    });

    webView.addMethodHandler("startGeolocation", p -> {
      final JSONObject payload = (JSONObject) p.getMessage().getPayload();
      final int interval;
      // interval is in milliseconds, between 5000 and 60000 inclusive, defaulting to 5000. For
      // example, 1000 is rejected.
      if (payload != null && payload.has("interval")) {
        try {
          interval = payload.getInt("interval");
        } catch (JSONException e) {
          p.reject(new Exception("Parameter \"interval\" has to be a number."));
          return;
        }
        if (interval > 60000 || interval < 5000) {
          p.reject(new Exception("Invalid \"interval\", has to be between " + 5000 + " and " + 60000 + "."));
          return;
        }
      } else {
        interval = 5000;
      }
      final int duration;
      if (payload != null && payload.has("duration")) {
        try {
          duration = payload.getInt("duration");
        } catch (JSONException e) {
          p.reject(new Exception("Parameter \"duration\" has to be a number."));
          return;
        }
        // duration is between 5000 and 3600000 ms, defaulting to 900000 (15 minutes).
        if (duration > 3600000 || duration < 5000) {
          p.reject(new Exception("Invalid \"duration\", has to be between " + 5000 + " and " + 3600000 + "."));
          return;
        }
      } else {
        duration = 900000;
      }
      ctx.getGeolocation().addWatcher(interval, duration);
      p.resolve(null);
    });

    webView.addMethodHandler("stopGeolocation", p -> {
      finishLoading();
      ctx.getGeolocation().stopWatcher();
      p.resolve(null);
    });
  }
  
  private void initWebArchiveStore() {
    // Created last in the constructor; load() uses it on the archive path, so load() must be
    // called after construction.
    webArchiveStore = new WebArchiveStore(ctx);
  }
}
