/*
 * Tests how the portal activity serves a page's file chooser, camera and microphone requests and
 * barcode scans. Each test starts from a fresh launch in setUp, and `chosen` collects what the
 * file chooser callback receives. System permission screens and picked files are answered by
 * calling onRequestPermissionsResult or onActivityResult, or by delivering a result through the
 * shadow. The request codes seen are 30 for the file chooser, 31 for page permissions and 35 for
 * the scanner. Two shadows take the WebView's result parsing and the beep player's place.
 */
package digital.layers.Portal;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient.FileChooserParams;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** File chooser, camera and microphone for pages, barcode scan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalMediaTest.WebViewFileResult.class, PortalMediaTest.Speaker.class})
public class PortalMediaTest {
    // Listed in the order the chooser requests them.
    private static final String[] STORAGE_CAMERA = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA};
    // Content URIs handed back as if picked.
    private static final Uri A = Uri.parse("content://media/picked/1"), B = Uri.parse("content://media/picked/2");
    // The activity is launched at PORTAL plus "/", so permission requests from PORTAL share the
    // portal's origin.
    private static final String PORTAL = "https://portal.example.com";
    private PortalActivity activity;
    /** What the page's file chooser callbacks received, in order. */
    private final List<Uri[]> chosen = new ArrayList<>();

    /** A fresh process: FileProvider keeps each authority's roots (in this test's temp dir) statically. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The FileProvider's static cache of roots is cleared by reflection, both before and after
        // each test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Before
    public void setUp() {
        // As on a device, public directories are under external storage (where FileProvider looks).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Each test gets one launched portal activity.
        activity = PortalHost.launch(PortalHost.intent(PORTAL + "/")).get();
    }

    @Test
    public void fileChooserAsksPermissionsThenReturnsTheChosenUris() {
        // With storage and camera denied, opening the chooser first asks for all three permissions
        // under code 30.
        grant(false, STORAGE_CAMERA);
        choose(MODE_OPEN_MULTIPLE, "image/*");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(30, asked.requestCode);
        assertArrayEquals(STORAGE_CAMERA, asked.requestedPermissions);

        grant(true, STORAGE_CAMERA);
        // int[3] is all zeros, which is PERMISSION_GRANTED for each permission.
        activity.onRequestPermissionsResult(30, STORAGE_CAMERA, new int[3]);
        // Once granted, a chooser offers a camera capture first and the photo picker second.
        Parcelable[] offered = offered(started());
        assertEquals(2, offered.length);
        Intent camera = (Intent) offered[0], picker = (Intent) offered[1];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output URI uses the app's FileProvider authority, the package name plus
        // ".fileprovider".
        assertEquals(activity.getPackageName() + ".fileprovider",
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        // In multiple mode the photo picker allows up to 10 items.
        assertEquals(10, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri(null, A));
        data.getClipData().addItem(new ClipData.Item(B));
        // A multi-item ClipData result reaches the callback as both URIs, in item order.
        activity.onActivityResult(30, RESULT_OK, data);
        assertArrayEquals(new Uri[]{A, B}, chosen.get(0));
    }

    @Test
    public void fileChooserFollowsAcceptTypesAndResultSources() {
        grant(true, STORAGE_CAMERA);
        // No filter, several files: camera, any media (up to 10) and any document, in one chooser.
        choose(MODE_OPEN_MULTIPLE, "");
        // Three intents are offered: camera, photo picker and documents. The documents intent
        // takes any type, has no MIME filter and allows several files.
        Parcelable[] offered = offered(started());
        assertEquals(3, offered.length);
        assertEquals(10, ((Intent) offered[1]).getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        Intent documents = (Intent) offered[2];
        assertEquals(Intent.ACTION_GET_CONTENT, documents.getAction());
        assertEquals("*/*", documents.getType());
        assertFalse(documents.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled result gives the callback null.
        activity.onActivityResult(30, RESULT_CANCELED, null);
        assertNull(chosen.get(0));

        // A PDF: the document chooser alone, filtered; the data Uri is the result.
        choose(MODE_OPEN, "application/pdf");
        documents = started();
        // The single accept type becomes the MIME filter, and single mode turns off multiple
        // selection.
        assertArrayEquals(new String[]{"application/pdf"}, documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A plain data URI result is delivered through parseResult below.
        activity.onActivityResult(30, RESULT_OK, new Intent().setData(A));
        assertArrayEquals(new Uri[]{A}, chosen.get(1));

        // One image, nothing returned: the camera's photo is the result.
        choose(MODE_OPEN, "image/*");
        offered = offered(started());
        // The camera's output URI, kept to compare with the result. In single mode the picker
        // carries no item limit.
        Uri photo = ((Intent) offered[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertFalse(((Intent) offered[1]).hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        // An OK result with no data gives the camera's output URI.
        activity.onActivityResult(30, RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen.get(2));

        // Camera refused: a video goes to the photo picker alone; a newer chooser rejects it.
        grant(false, CAMERA);
        choose(MODE_OPEN, "video/*");
        // The grant results mark only the camera as refused, so the video request gets the photo
        // picker directly, with no chooser.
        activity.onRequestPermissionsResult(30, STORAGE_CAMERA, new int[]{0, 0, -1});
        Intent picker = started();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("video/*", picker.getType());
        choose(MODE_OPEN, "video/*");
        // Only one of the two video choosers has been answered, with null, and the failure message
        // is shown.
        assertEquals(4, chosen.size());
        assertNull(chosen.get(3));
        assertEquals(activity.getString(R.string.message_failed_select_file), text(R.id.message));
    }

    @Test
    public void trustedPageGetsCameraAndMicrophoneAfterAskingOnce() {
        // Video and audio from the portal's origin show a sheet with the combined phrase and the
        // camera icon.
        Request both = request(PORTAL, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        assertDialog(R.string.permission_audio_and_video, R.drawable.ic_camera);
        activity.findViewById(R.id.btnPositive).performClick();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Confirming asks Android for CAMERA and RECORD_AUDIO under code 31.
        assertEquals(31, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);

        grant(true, CAMERA);
        // With audio refused at runtime, only video capture is granted to the page.
        activity.onRequestPermissionsResult(31, asked.requestedPermissions, new int[]{0, -1});
        assertEquals(Arrays.asList(RESOURCE_VIDEO_CAPTURE), both.granted);

        // Remembered for this portal: the camera again is granted with no dialog.
        Request again = request(PORTAL, RESOURCE_VIDEO_CAPTURE);
        assertEquals(Arrays.asList(RESOURCE_VIDEO_CAPTURE), again.granted);
        // No dialog appears on the repeat request, so the sheet stays collapsed.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    @Test
    public void microphoneAllowedBeforeIsGrantedWithTheCameraAllowedNow() {
        // RECORD_AUDIO is already granted, so confirming asks Android for CAMERA alone.
        grant(true, RECORD_AUDIO);
        Request both = request(PORTAL, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        activity.findViewById(R.id.btnPositive).performClick();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Answered through the system screen's result. The page then gets both resources, in the
        // order it asked.
        answer(true, CAMERA);
        assertEquals(Arrays.asList(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), both.granted);
    }

    @Test
    public void pagePermissionIsDeniedWhenUntrustedRefusedOrCanceled() {
        // A request from another origin is denied at once, with a blocked-origin message and no
        // permission dialog.
        Request untrusted = request("https://evil.example.org", RESOURCE_VIDEO_CAPTURE);
        assertTrue(untrusted.denied);
        assertEquals(activity.getString(R.string.message_blocked_resource_origin), text(R.id.message));

        Request camera = request(PORTAL, RESOURCE_VIDEO_CAPTURE);
        assertDialog(R.string.permission_video, R.drawable.ic_camera);
        // Refusing in the sheet denies the page.
        activity.findViewById(R.id.btnNegative).performClick();
        assertTrue(camera.denied);

        Request microphone = request(PORTAL, RESOURCE_AUDIO_CAPTURE);
        assertDialog(R.string.permission_audio, R.drawable.ic_microphone);
        activity.findViewById(R.id.btnPositive).performClick();
        // A runtime refusal after confirming in the sheet also denies the page.
        activity.onRequestPermissionsResult(31, new String[]{RECORD_AUDIO}, new int[]{-1});
        assertTrue(microphone.denied);

        Request canceled = request(PORTAL, RESOURCE_AUDIO_CAPTURE);
        // With the sheet open, the WebView withdrawing the request denies it and collapses the
        // sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        PortalHost.chromeClient(activity).onPermissionRequestCanceled(canceled);
        assertTrue(canceled.denied);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    @Test
    public void scanBarcodeAnswersThePageWithTheQrCodeRead() throws Exception {
        // A single-mode scan with the camera granted shows the scanner view and the page's
        // message.
        String id = scan("single", true);
        DecoratedBarcodeView scanner = activity.findViewById(R.id.barcode_scanner);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        assertEquals("Aponte a câmera", text(R.id.message));

        // The camera sees a QR code: the decoder the app set up reads it, and the result is posted
        // to the view the way its decoder thread posts it.
        BitMatrix matrix = new QRCodeWriter().encode("https://layers.digital/aluno/42", BarcodeFormat.QR_CODE, 200, 200);
        // Module values are turned into black or white ARGB pixels, row by row: i % 200 is x and i
        // / 200 is y.
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        BarcodeView view = scanner.getBarcodeView();
        // The QR code is decoded with the decoder factory the app configured on the view.
        Result read = view.getDecoderFactory().createDecoder(new HashMap<>()).decode(new RGBLuminanceSource(200, 200, pixels));
        // The view's private result handler is reached by reflection and given a decode-success
        // message, as the decoder thread would send it.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(read, null)).sendToTarget();

        // The page's response carries the text read and the name of the barcode format.
        JSObject answer = PortalHost.awaitResponse(id);
        assertTrue(answer.getBool("success"));
        assertEquals("https://layers.digital/aluno/42", answer.getJSObject("payload").getString("text"));
        assertEquals("QR_CODE", answer.getJSObject("payload").getString("format"));
    }

    @Test
    public void scanBarcodeRejectsWhenDeniedContinuousOrStopped() {
        // Three scans in turn on one activity: camera refused, continuous mode, and a single scan
        // that the negative button stops.
        String denied = scan("single", false);
        String continuous = scan("continuous", true);
        String stopped = scan("single", true);
        activity.findViewById(R.id.btnNegative).performClick();
        // Each pending request id is paired with the failure payload the page should get.
        String[][] cases = {{denied, "Camera permission denied"}, {continuous, "Continuous mode not implemented."},
                {stopped, "canceled"}};
        for (String[] c : cases) {
            JSObject answer = PortalHost.awaitResponse(c[0]);
            assertFalse(answer.getBool("success"));
            assertEquals(c[1], answer.getString("payload"));
        }
    }

    private String scan(String mode, boolean granted) {
        String id = PortalHost.send(activity, "scanBarcode",
                new JSObject().put("message", "Aponte a câmera").put("mode", mode).put("camera", "back"));
        PortalHost.idle();
        assertEquals(35, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(granted, CAMERA);
        PortalHost.idle();
        return id;
    }

    private void choose(int mode, String... accept) {
        // Params for the chosen mode and accept types. createIntent returns a plain openable
        // GET_CONTENT.
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
            }
        };
        // The callback appends to `chosen`. onShowFileChooser must report that it took the
        // request, even when it then fails.
        assertTrue(PortalHost.chromeClient(activity).onShowFileChooser(PortalHost.webView(activity), chosen::add, params));
        PortalHost.idle();
    }

    /** The next activity the app started for a result, past the system's permission screens. */
    private Intent started() {
        Intent intent;
        // Skips the permission screens the activity started for a result, until the first other
        // activity.
        do intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private static Parcelable[] offered(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The extra intents a chooser offers beside its main one.
        return chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    }

    private void grant(boolean granted, String... permissions) {
        // Sets the application's permission state, which the activity's permission checks then
        // see.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        else shadowOf(activity.getApplication()).denyPermissions(permissions);
    }

    /** Answers the system's permission screen as Android does, which ends the pending request. */
    private void answer(boolean granted, String... permissions) {
        grant(granted, permissions);
        // Grant results are 0 (granted) or -1 (denied) for every name alike.
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(permissions), RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private Request request(String origin, String... resources) {
        // Hands the request to the chrome client and idles so that the activity's answer or dialog
        // is in place.
        Request request = new Request(Uri.parse(origin), resources);
        PortalHost.chromeClient(activity).onPermissionRequest(request);
        PortalHost.idle();
        return request;
    }

    private void assertDialog(int phrase, int icon) {
        // Checks the sheet's title phrase, and that the icon view's background was inflated from
        // the expected drawable.
        assertEquals(activity.getString(phrase), text(R.id.actionTitle));
        assertEquals(icon, shadowOf(activity.findViewById(R.id.actionIcon).getBackground()).getCreatedFromResId());
    }

    private int sheetState() {
        // Lets sheet animations finish before reading the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottomSheet)).getState();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The WebView's part (Chromium's FileChooserParamsAdapter.parseFileChooserResult). */
    @Implements(FileChooserParams.class)
    public static class WebViewFileResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A URI comes back only for an OK result with data, and ClipData items are never read
            // here. So the two URIs asserted for a ClipData result do not come from this method.
            Uri uri = data == null || resultCode != RESULT_OK ? null : data.getData();
            return uri == null ? null : new Uri[]{uri};
        }
    }

    /** The device's speaker: the scanner's beep is not played (no media decoder here). */
    @Implements(BeepManager.class)
    public static class Speaker {
        @Implementation
        protected MediaPlayer playBeepSound() {
            // No player is made, so nothing is played.
            return null;
        }
    }

    /** The WebView's permission request, recording the answer. */
    private static final class Request extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Null until grant() is called. It then holds the granted resources in the order given.
         */
        List<String> granted;
        /**
         * Set by deny(). It is never cleared.
         */
        boolean denied;

        Request(Uri origin, String[] resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = Arrays.asList(resources); }
        public void deny() { denied = true; }
    }
}
