/*
 * Each send method builds a URL under the configured API base and adds bearer and community-id
 * headers read from LayersAuthService at call time. It then sends JSON through one shared
 * OkHttpClient and logs either the response body or the IOException. Nothing is returned to the
 * caller.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.JSObject;

import digital.layers.Portal.Capacitor.LayersAppConfig;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;

/**
 * Sends review feedback and geolocation to the configured API, using the stored bearer token and
 * community id (empty when none is stored). Calls block, so run them off the main thread.
 */
public class LayersApiClient {
  private final Context context;
  private static final String TAG = LayersApiClient.class.getName();

  private final LayersAuthService authService;

  private final String apiUrl;
  /**
   * Shared by both calls. The Brotli interceptor requests compressed responses and decodes Brotli
   * bodies.
   */
  private final OkHttpClient mClient;


  /**
   * Carries the review fields; they are package-private and read by sendReviewFeedback.
   */
  public static class ReviewFeedback {
    final int rating;
    final String feedback;
    final String session;

    public ReviewFeedback(int rating, String feedback, String session) {
      this.rating = rating;
      this.feedback = feedback;
      this.session = session;
    }
  }
  public LayersApiClient(Context context) {
    this.context = context;
    this.apiUrl = LayersAppConfig.getApiUrl(context);
    this.authService = new LayersAuthService(context);
    this.mClient = new OkHttpClient.Builder()
            .addInterceptor(BrotliInterceptor.INSTANCE)
            .build();
  }

  /**
   * Returns the installed versionName, or UNKNOWN when the package lookup fails.
   */
  private String getAppVersion(Context context) {
    PackageManager packageManager = context.getApplicationContext().getPackageManager();
    String packageName = context.getApplicationContext().getPackageName();
    String version;
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      version = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      version = "UNKNOWN";
    }

    return version;

  }
  
  private String getBundleId(Context context) {
    return context.getApplicationContext().getPackageName();
  }
  
  public void sendReviewFeedback(ReviewFeedback reviewFeedback) {
    // HttpUrl.parse gives null for an unusable base URL, which requireNonNull turns into a
    // NullPointerException. addPathSegments appends v2/whitelabel/review after the base path.
    HttpUrl url = Objects.requireNonNull(HttpUrl.parse(this.apiUrl))
            .newBuilder().addPathSegments("v2/whitelabel/review").build();
    JSObject origin = new JSObject()
            .put("platform", "android")
            .put("bundleId", getBundleId(context))
            .put("version", getAppVersion(context));
    // The body takes the form
    // {"rating":5,"feedback":"...","session":"...","origin":{"platform":"android","bundleId":...,"version":...}}.
    JSObject data = new JSObject()
            .put("rating", reviewFeedback.rating)
            .put("feedback", reviewFeedback.feedback)
            .put("session", reviewFeedback.session)
            .put("origin", origin);
    Request request = new Request.Builder()
            .url(url)
            .header("authorization", "Bearer " + authService.getToken())
            .header("community-id", Objects.toString(authService.getCommunity(), ""))
            .post(RequestBody.create(data.toString(), MediaType.parse("application/json")))
            .build();
    // The body is logged whatever the status code, and only an IOException counts as a failure.
    // Try-with-resources closes the response.
    try (Response response = mClient.newCall(request).execute()) {
      Log.d(TAG, "Sent review " + response.body().string());
    } catch (IOException e) {
      Log.e(TAG, "Failed to send review " + e.getMessage());
    }
  }

  public void sendGeolocation(String geolocation) {
    HttpUrl url = Objects.requireNonNull(HttpUrl.parse(this.apiUrl))
            .newBuilder().addPathSegments("v1/geolocation/set-current-location").build();
    Request request = new Request.Builder()
            .url(url)
            .header("authorization", "Bearer " + authService.getToken())
            .header("community-id", Objects.toString(authService.getCommunity(), ""))
            .put(RequestBody.create(geolocation, MediaType.parse("application/json")))
            .build();
    try (Response response = mClient.newCall(request).execute()) {
      Log.d(TAG, "Sent geolocation " + response.body().string());
    } catch (IOException e) {
      Log.e(TAG, "Failed to send geolocation " + e.getMessage());
    }
  }
}
