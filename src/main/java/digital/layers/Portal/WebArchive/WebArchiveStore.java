/*
 * Fetches a portal's web archive through an OkHttp client backed by an on-disk HTTP cache, and
 * runs each load on a background thread. A loader first reads the cache alone and reports a hit or
 * a miss to its delegate. It then asks the network for a fresher copy, reported as a new version
 * when a cached one was already delivered. Starting another load cancels the previous loader,
 * which stops reporting at its next check. Both fetches first map the portal URL to an archive
 * URL.
 */
package digital.layers.Portal.WebArchive;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;

public class WebArchiveStore
{
  public class WebArchiveLoader
    implements Runnable
  {
    private Request ongoingRequest;
    private final WebArchiveLoaderDelegate delegate;
    private final URL portal;
    /**
     * Volatile because cancel() is called from another thread while run() reads the flag on the
     * loader thread.
     */
    private volatile boolean canceled = false;

    WebArchiveLoader(URL portal, WebArchiveLoaderDelegate delegate) {
      if (delegate == null) {
        throw new Error("Must pass in a valid delegate for WebArchiveLoaderDelegate");
      }
      this.portal = portal;
      this.delegate = delegate;
    }

    public void cancel() {
      this.canceled = true;
    }

    public void run()
    {
      WebArchive cached = getCached(this.portal);

      // A check follows each blocking fetch, so a loader canceled mid-request does not report the
      // result it was waiting on.
      if (this.canceled) {
        return;
      }
      if (cached != null) {
        cached.load();
        this.delegate.didReceiveVersion(cached);
      } else {
        this.delegate.didMissCachedVersion();
      }

      WebArchive updated = getUpdated(this.portal);

      if (this.canceled) {
        return;
      }
      if (updated != null) {
        updated.load();
        if (cached == null) {
          this.delegate.didReceiveVersion(updated);
        } else {
          this.delegate.didReceiveNewVersion(updated);
        }
      }
      if (this.canceled) {
        return;
      }
      // Failure is reported only when neither the cache nor the network gave an archive; a cached
      // copy whose update fails reports nothing further.
      if ((cached == null) && (updated == null)) {
        this.delegate.didFailProvisioning();
      }
    }
  }

  public interface WebArchiveLoaderDelegate
  {
    void didMissCachedVersion();

    void didReceiveNewVersion(WebArchive webArchive);

    void didReceiveVersion(WebArchive webArchive);

    void didFailProvisioning();
  }

  private static final int CACHE_MAX_STALE_NETWORK = 30;
  private static final String WebArchiveRelativeLocation = "portal.webarchive";
  public static final String TAG = "WebArchiveStore";

  private final OkHttpClient mClient;
  private WebArchiveLoader current;
  /**
   * 70 MiB cap for the on-disk cache.
   */
  private static final int CACHE_STORAGE_SIZE = 70 * 1024 * 1024;

  public WebArchiveStore(Context context)
  {
    File cacheLocation = new File(context.getCacheDir(), "portals");
    // From API 24 the cache lives in the app's data directory rather than its cache directory,
    // which the system may clear when storage is low.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      cacheLocation = new File(context.getDataDir(), "portals");
    }
    Log.i(TAG, cacheLocation.getAbsolutePath());
    this.mClient = new OkHttpClient.Builder()
      .cache(new Cache(cacheLocation, CACHE_STORAGE_SIZE))
      .addNetworkInterceptor((chain) -> {
        Response response = chain.proceed(chain.request());

        return response.newBuilder().build(); })
      .addInterceptor(BrotliInterceptor.INSTANCE)
      .build();
  }

  private boolean validResponse(Response response)
  {
    return true;
  }

  /**
   * Example: a portal path /app or /app/ becomes /app/portal.webarchive, and a path already ending
   * in .webarchive is kept. The portal's query and fragment are not carried over.
   */
  private URL buildWebArchiveURL(URL portal)
  {
    if (portal.getPath().endsWith(".webarchive")) {
      return portal;
    }
    try {
      String file = portal.getPath();

      if (!file.endsWith("/")) {
        file += "/";
      }

      file += WebArchiveRelativeLocation;

      return new URL(portal.getProtocol(), portal.getHost(), portal.getPort(), file, null);
    } catch (Exception ignore) {}
    return null;
  }

  public WebArchive getCached(URL portal)
  {
    URL webarchiveURL = buildWebArchiveURL(portal);

    if (webarchiveURL == null) {
      return null;
    }

    Log.i(TAG, "getCached: " + webarchiveURL);
    // FORCE_CACHE never touches the network; OkHttp answers a cache miss with a synthetic 504,
    // which is checked below.
    Request request = new Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(webarchiveURL).build();
    try {
      Response response = this.mClient.newCall(request).execute();

      // 504 means the resource is not in the cache
      if (response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
        response.close();
        return null;
      }

      if (validResponse(response)) {
        return new WebArchive(response.body().byteStream());
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  public WebArchive getUpdated(URL portal)
  {
    URL webarchiveURL = buildWebArchiveURL(portal);

    if (webarchiveURL == null) {
      return null;
    }

    Log.i(TAG, "getUpdated: " + webarchiveURL);

    // max-stale=30 lets the cache answer with a response up to 30 seconds past its freshness.
    // networkResponse() is then null and null is returned, so only a copy actually fetched from
    // the network counts as an update.
    Request request = new Request.Builder().header("Cache-Control", "max-stale=" + CACHE_MAX_STALE_NETWORK).url(webarchiveURL).build();
    try {
      Response response = mClient.newCall(request).execute();

      Response networkResponse = response.networkResponse();

      if ((networkResponse != null) && (networkResponse.isSuccessful())) {
        if (validResponse(networkResponse)) {
          return new WebArchive(response.body().byteStream());
        }
      }
      response.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  public WebArchiveLoader load(URL portal, WebArchiveLoaderDelegate delegate)
  {
    if (this.current != null) {
      this.current.cancel();
    }
    this.current = new WebArchiveLoader(portal, delegate);
    // Each load runs on its own thread, so delegate callbacks arrive off the main thread.
    new Thread(this.current).start();

    return this.current;
  }
}
