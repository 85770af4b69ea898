/*
 * Runs a one-shot camera barcode scan inside PortalActivity for the web portal. scan stores the
 * options and callback and asks for the camera permission; startScan runs only after
 * onRequestPermissionsResult sees that permission granted, so the permission result must be routed
 * there. The scanner view is set up lazily on the UI thread and decodes QR and Code 128 only.
 * Results come back through Callback: onStart then onSuccess, or onFailure alone.
 */
package digital.layers.Portal;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import digital.layers.Portal.Web.WebPortalDelegate;

import java.util.Arrays;
import java.util.List;

public class PortalActivityBarCodeScanner {

  private final PortalActivity activity;
  private boolean barcodeScannerInitialized = false;
  private DecoratedBarcodeView barcodeView;
  private BeepManager beepManager;

  private WebPortalDelegate.BarcodeScanningOptions options;
  private Callback callback;

  public PortalActivityBarCodeScanner(PortalActivity activity) {
    this.activity = activity;
  }

  private void initBarcodeScanner() {
    if (barcodeScannerInitialized) return;

    beepManager = new BeepManager(activity);
    barcodeView = activity.findViewById(R.id.barcode_scanner);
    List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128);
    barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
    // Clears the status text shown over the camera preview.
    barcodeView.setStatusText("");

    barcodeScannerInitialized = true;
  }

  /**
   * Each call replaces the stored options and callback, so only the latest caller hears the
   * outcome.
   */
  public void scan(WebPortalDelegate.BarcodeScanningOptions options, Callback callback) {
    this.options = options;
    this.callback = callback;

    activity.requestPermissions(new String[]{ Manifest.permission.CAMERA },
        PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE);
  }

  private void startScan() {
    if (options.mode == WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.CONTINUOUS) {
      callback.onFailure(new Exception("Continuous mode not implemented."));
      return;
    }

    // onStart is sent from the calling thread, before the scanner is prepared on the UI thread.
    callback.onStart();

    activity.runOnUiThread(() -> {
      initBarcodeScanner();

      // This local shares the field's name, so the field is reached through the outer-class
      // reference below.
      BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
          if (result.getText() == null) {
            return;
          }

          // Pausing stops further decoding before the beep and the success report.
          barcodeView.pauseAndWait();

          beepManager.playBeepSoundAndVibrate();
          PortalActivityBarCodeScanner.this.callback.onSuccess(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
      };

      // The camera is paused first so the requested camera id is used when resume opens it again.
      barcodeView.pauseAndWait();
      barcodeView.getCameraSettings().setRequestedCameraId(options.camera.id);
      barcodeView.resume();
      barcodeView.decodeSingle(callback);
    });
  }

  public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    // Only the first result is checked, matching the single CAMERA permission requested; an empty
    // array, as after a cancelled request, counts as denied.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startScan();
    } else {
      callback.onFailure(new Exception("Camera permission denied"));
    }
  }

  public void stop() {
    // Null when the scan failed before the scanner was set up (camera denied, continuous mode).
    if (barcodeView != null) barcodeView.pause();
  }

  public interface Callback {
    void onStart();

    void onSuccess(BarcodeResult result);

    void onFailure(Exception exception);
  }

}
