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
    public final BarcodeScanningCamera camera;
    public final BarcodeScanningMode mode;

    public BarcodeScanningOptions(BarcodeScanningCamera camera, BarcodeScanningMode mode)
    {
        this.camera = camera;
        this.mode = mode;
    }
  }

  boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

  void onRequestedStoreReview(String transactionId)
    throws Exception;

  void onOpenAppRequested(Uri uri, boolean inApp);

  void onOpenLinkRequested(Uri parse, boolean inApp);

  void onGoRequested(String delta);

  void onLayersCommandRequested(Uri parse, boolean inApp);

  void onIconUpdated(String webIcon);

  void onStartBarcodeScanning(String requestId, BarcodeScanningOptions options, WebPromise webPromise);

  void onBeforeStartLoading(String appResponse);

  void onTitleUpdated(String title);

  void onDownloadRequested(Uri parse, String contentDisposition, String mimeType);

  void onPermissionRequested(PermissionRequest request);

  void onReloadRequested();

  void onLoadingFinished();

  void onPermissionRequestedCanceled(PermissionRequest request);

  void onCloseRequested(String view);

  boolean onJsAlert(String message, JsResult result);

  boolean onJsConfirm(String message, JsResult result);

  boolean onJsPrompt(String url, String message, JsPromptResult result);

  void onAskUpdateWebArchiveVersion(WebArchive webArchive);

  void onThemeColorUpdated(int color);
}
