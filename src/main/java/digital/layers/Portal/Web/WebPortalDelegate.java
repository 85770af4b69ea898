/*
 * Declares the callbacks a host implements to serve a web portal: file choosing, JavaScript
 * dialogs, permission requests, navigation and link opening, downloads, title, icon and theme
 * color updates, and prompts about a newer web archive. The nested options type bundles the camera
 * and mode for a barcode scan. The scan callback receives a WebPromise, which the host settles
 * once the scan produces a result or fails.
 */
package digital.layers.Portal.Web;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import digital.layers.Portal.WebArchive.WebArchive;

public interface WebPortalDelegate
{
  public static class BarcodeScanningOptions
  {
    /**
     * Each camera carries a numeric id, 0 for the back and 1 for the front, for code that needs an
     * integer camera index.
     */
    public enum BarcodeScanningCamera
    {
        FRONT(1),
        BACK(0);

        public final int id;

        BarcodeScanningCamera(int id)
        {
            this.id = id;
        }
    }
    public enum BarcodeScanningMode
    {
        SINGLE,
        CONTINUOUS
    }
    /**
     * Both fields are fixed at construction, and the constructor does not check them for null.
     */
    public final BarcodeScanningCamera camera;
    public final BarcodeScanningMode mode;

    public BarcodeScanningOptions(BarcodeScanningCamera camera, BarcodeScanningMode mode)
    {
        this.camera = camera;
        this.mode = mode;
    }
  }

  boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

  void onRequestedStoreReview(String description)
    throws Exception;

  void onOpenAppRequested(Uri uri, boolean hasGesture);

  void onOpenLinkRequested(Uri uri, boolean hasGesture);

  void onGoRequested(String path);

  void onLayersCommandRequested(Uri uri, boolean hasGesture);

  void onIconUpdated(String iconUrl);

  void onStartBarcodeScanning(String message, BarcodeScanningOptions options, WebPromise webPromise);

  void onBeforeStartLoading(String url);

  void onTitleUpdated(String title);

  void onDownloadRequested(Uri uri, String contentDisposition, String suggestedFileName);

  void onPermissionRequested(PermissionRequest request);

  void onReloadRequested();

  void onLoadingFinished();

  void onPermissionRequestedCanceled(PermissionRequest request);

  void onCloseRequested(String payload);

  boolean onJsAlert(String message, JsResult result);

  boolean onJsConfirm(String message, JsResult result);

  boolean onJsPrompt(String message, String defaultValue, JsPromptResult result);

  void onAskUpdateWebArchiveVersion(WebArchive webArchive);

  void onThemeColorUpdated(int color);
}
