/*
 * Hosts a web portal in a WebView and turns its requests into native actions shown in one
 * bottom-sheet dialog. onCreate reads PortalParams from the launching intent, binds the sheet,
 * builds a WebPortalController with a delegate, attaches network and keyboard listeners, then
 * starts the first load. Delegate callbacks from the controller (JS alerts, links, downloads,
 * permission and file requests, barcode scans, close requests) mostly become DialogAction promises
 * passed to presentDialog. mDialogAction holds the single dialog on screen, and refreshDialogState
 * mirrors it into the sheet and blocks the controller while one is shown. Permission and activity
 * results come back by request code and are handed to the matching action, scanner or geolocation
 * helper.
 */
package digital.layers.Portal;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.getcapacitor.JSObject;
import com.github.ooxi.jdatauri.DataUri;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.journeyapps.barcodescanner.BarcodeResult;

import digital.layers.Portal.Async.DialogAction;
import digital.layers.Portal.Async.MediaChooserAction;
import digital.layers.Portal.Async.PermissionAction;
import digital.layers.Portal.Async.Promise;
import digital.layers.Portal.Capacitor.LayersGeolocation;
import digital.layers.Portal.Web.WebPortalController;
import digital.layers.Portal.Web.WebPortalDelegate;
import digital.layers.Portal.Web.WebPromise;
import digital.layers.Portal.Web.WebViewBridge;
import digital.layers.Portal.WebArchive.WebArchive;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class PortalActivity extends AppCompatActivity {

    /**
     * Request codes checked in onRequestPermissionsResult: results for READ_WRITE re-check storage
     * access for downloads, and results for BARCODE go to barCodeScanner.
     */
    public static final int READ_WRITE_PERMISSION_REQUEST_CODE = 34;
    public static final int BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE = 35;
    private final String TAG = "PortalActivity";

    /**
     * Share of the WebView's opacity removed as the sheet slides open. At slideOff 1 the alpha is
     * 1 - 0.7 = 0.3, and at 0.5 it is 1 - 0.35 = 0.65.
     */
    private final float EXPANDED_DIM_PERCENT = 0.7F;

    private TextView mTitleView;
    private SimpleDraweeView mIconView;
    private View mCloseBtn;
    /**
     * Hosts every dialog. refreshDialogState expands and collapses it, and the keyboard listener
     * may also hide it.
     */
    private LockableBottomSheetBehavior mBottomSheet;
    /**
     * Text field for prompt dialogs. When the dialog input has showInputText, the positive button
     * resolves with its contents.
     */
    private TextInputEditText inputTextView;

    private PortalParams mPortalParams;
    private NetworkListener mNetworkListener;
    private WebViewBridge mWebViewBridge;

    /**
     * True while a storage permission request is pending, so repeated download attempts do not
     * stack requests. It is cleared when the result for READ_WRITE_PERMISSION_REQUEST_CODE
     * arrives.
     */
    private boolean isPermissionRequestLocked = false;
    // Attribute to avoid spaming device preview
    boolean lockDocumentViewer = false;
    /**
     * Extra keys on the result intent, both set with RESULT_OK: RESULT_PAYLOAD comes from
     * onCloseRequested and RESULT_GO_TO_PATH from onGoRequested.
     */
    public static final String RESULT_PAYLOAD = "layers:payload";
    public static final String RESULT_GO_TO_PATH = "layers:goToPath";
    // "#ffffffff" > white
    int portalStatusBarColor = -1;

    /**
     * Created in initContentWebView. It is used by the lifecycle methods, the dialog state
     * (setBlocked) and the network listener, so those run only after it is assigned.
     */
    private WebPortalController controller;

    /**
     * The setup order matters. PortalParams must be read before initDialog, which shows its
     * description. initContentWebView creates the controller that initNetworkListener feeds with
     * the connection state. initKeyboardListener reads the WebView's margins, and the first load
     * runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied to the application and the activity before setContentView, so the
        // layout inflates with it.
        getApplication().setTheme(getResources()
            .getIdentifier("Layers_NoActionBar", "style", getPackageName()));
        setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
        setTheme(R.style.Layers_NoActionBar);
        // Fresco must be initialized before the layout with SimpleDraweeView views is inflated.
        // The check keeps a second activity instance from initializing it again.
        if (!Fresco.hasBeenInitialized()) {
            // Init image library
            Fresco.initialize(this);
        }

        setContentView(R.layout.activity_portal);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray30));

        // If you need to debug the WebView open your chrome on desktop and open the link
        // chrome://inspect/#devices (debuggable builds only)
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // These parameters drive the subtitle, the controller, the trusted-domain check, stored
        // permission preferences, the review feature gate and the review session.
        mPortalParams = PortalParams.fromIntent(getIntent(), this);
        System.out.println(mPortalParams.location);
        // current flow steps
        initDialog();
        // Must run before initNetworkListener and initKeyboardListener: the first calls controller
        // methods and the second reads mWebViewBridge's layout params, both of which are assigned
        // here.
        initContentWebView();
        initNetworkListener();
        initKeyboardListener();

        // Runs after the controller has received the initial network state from
        // initNetworkListener.
        controller.load();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started here and stopped in onPause, so network callbacks only arrive while the activity
        // is in the foreground.
        mNetworkListener.startListening();
    }

    @Override
    protected void onPause() {
        mNetworkListener.stopListening();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controller.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open dialog by rejecting it. Only when no dialog is open does
        // the controller navigate back.
        if (closeDialog()) {
            return;
        }
        controller.goBack();
    }

    /**
     * A MediaChooserAction result is consumed here and never reaches super. A document viewer
     * result releases the PDF lock whatever its resultCode and then also falls through to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Media chooser
        if (requestCode == MediaChooserAction.REQUEST_CODE) {
            MediaChooserAction.onActivityResult(resultCode, data);
            return;
        }

        // Document viewer
        if (requestCode == DocumentViewerActivity.REQUEST_CODE) {
            lockDocumentViewer = false;
        }

        // Relay unhandled onActivityResult to WebView
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by request code. Codes other than PermissionAction's are handed to their helper
     * and then also relayed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PermissionAction's code returns early. MediaChooserAction's is delegated and still
        // reaches super.
        if (requestCode == PermissionAction.REQUEST_CODE) {
            PermissionAction.onRequestPermissionsResult(permissions, grantResults);
            return;
        }
        if (requestCode == MediaChooserAction.REQUEST_CODE) {
            MediaChooserAction.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == READ_WRITE_PERMISSION_REQUEST_CODE) {
            // The lock is cleared before the re-check. onRequestPermissionToDownload only reports
            // a still-missing permission; the pending download is not restarted.
            isPermissionRequestLocked = false;
            onRequestPermissionToDownload();
        } else if (requestCode == BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE) {
            barCodeScanner.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == LayersGeolocation.LOCATION_PERMISSION_REQUEST_CODE) {
            getGeolocation().onRequestPermissionsResult(permissions, grantResults);
        }
        // Relay unhandled onRequestPermissionsResult to WebView
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows an explanation only when write or read access is still missing after the request. When
     * both are granted it does nothing.
     */
    private void onRequestPermissionToDownload() {
        final boolean hasPermission = hasWriteAndReadPermission();

        if (!hasPermission) {
            presentDialog(
                    new DialogAction()
                            .setMessage(getString(R.string.message_missing_permission_to_download))
                            .setPositiveAction(getString(R.string.ok)));
        }
    }

    private void requestReadAndWritePermissionToDownload() {
        // Ignores calls while a request is outstanding. Its result arrives in
        // onRequestPermissionsResult with READ_WRITE_PERMISSION_REQUEST_CODE.
        if (isPermissionRequestLocked) {
            return;
        }

        isPermissionRequestLocked = true;
        String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        };

        ActivityCompat.requestPermissions(this, permissions, READ_WRITE_PERMISSION_REQUEST_CODE);
    }

    private boolean hasWriteAndReadPermission() {
        boolean hasWritePermission =
                (ContextCompat.checkSelfPermission(
                                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
        boolean hasReadPermission =
                (ContextCompat.checkSelfPermission(
                                this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);

        // Downloads need both storage permissions. One granted without the other counts as
        // missing.
        return hasWritePermission && hasReadPermission;
    }

    /**
     * The dialog currently on screen, or null when none is open. presentDialog and its finish
     * handler assign it on the UI thread, and the button listeners resolve or reject it.
     */
    private DialogAction mDialogAction = null;

    /**
     * The promise must be a DialogAction, because it is cast below. A dialog already showing is
     * rejected first, so its own handlers (for example a JS result.cancel) still run before it is
     * replaced.
     */
    public void presentDialog(Promise actionPromise) {
        // The dialog state is kept on the UI thread only.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.runOnUiThread(() -> presentDialog(actionPromise));
            return;
        }

        if (mDialogAction != null) {
            mDialogAction.reject(new Exception("Canceled by new dialog"));
        }

        this.mDialogAction = (DialogAction) actionPromise;
        // The identity check makes a finished dialog clear the state only if it is still current,
        // so a replaced dialog that finishes later cannot close its successor. On clearing, the
        // sheet collapses, the controller is unblocked, and the keyboard opened for input dialogs
        // is hidden.
        this.mDialogAction.addFinishHandler(
                (p, resolved, result) -> {
                    if (mDialogAction == p) {
                        this.mDialogAction = null;
                        refreshDialogState();
                        InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                            findViewById(android.R.id.content).getWindowToken(), 0);
                    }
                });
        refreshDialogState();
    }

    /**
     * Returns true when a dialog was open and has been rejected with "closed"; its finish handler
     * then collapses the sheet. Returns false when there is nothing to close.
     */
    private boolean closeDialog() {
        if (mDialogAction == null) {
            return false;
        }
        mDialogAction.reject(new Exception("closed"));
        return true;
    }

    /**
     * Copies mDialogAction's input into the sheet's views. With no dialog it collapses the sheet
     * and unblocks the controller. Otherwise it fills the message, header, icon, input field and
     * scanner area, then expands the sheet and blocks the controller.
     */
    private void refreshDialogState() {
        // Called off the UI thread, the view work is reposted to the UI thread and this call
        // returns without touching any view.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.runOnUiThread(this::refreshDialogState);
            return;
        }
        if (mDialogAction == null) {
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            controller.setBlocked(false);
            return;
        }
        JSObject input = mDialogAction.getInput();
        if (input.has("message")) {
            // The message is rendered as HTML, so tags in it become styled text.
            Spanned message = Html.fromHtml(input.getString("message"));
            ((TextView) findViewById(R.id.message)).setText(message);
            findViewById(R.id.message).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.message).setVisibility(View.GONE);
        }

        PortalUtil.setTextOrHide(this, R.id.actionTitle, input.getString("title"));
        PortalUtil.setTextOrHide(this, R.id.actionSubtitle, input.getString("subtitle"));
        PortalUtil.setTextOrHide(this, R.id.btnNegative, input.getString("btnNegative"));
        PortalUtil.setTextOrHide(this, R.id.btnPositive, input.getString("btnPositive"));
        // The icon row appears only when a title or subtitle exists. An integer icon, such as
        // R.drawable.ic_link from setIcon, is checked first and shown as the background with the
        // image cleared. A string icon is loaded as an image URI with the background removed.
        if (input.has("subtitle") || input.has("title")) {
            findViewById(R.id.actionGroup).setVisibility(View.VISIBLE);
            SimpleDraweeView actionIcon = findViewById(R.id.actionIcon);
            if (input.getInteger("icon", null) != null) {
                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setActualImageResource(0);
                actionIcon.setBackgroundResource(input.getInteger("icon"));
            } else if (input.getString("icon", null) != null) {
                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setImageURI(input.getString("icon"));
                actionIcon.setBackground(null);
            } else {
                actionIcon.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.actionGroup).setVisibility(View.GONE);
        }
        // Prompt dialogs show the field prefilled with defaultInputText, or emptied so text from
        // an earlier prompt does not carry over. The keyboard is then forced open on it.
        if (input.has("showInputText") && input.getBool("showInputText")) {
            findViewById(R.id.inputTextGroup).setVisibility(View.VISIBLE);
            if (input.has("defaultInputText")) {
                inputTextView.setText(input.getString("defaultInputText"));
            } else {
                inputTextView.setText("");
            }
            inputTextView.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            inputTextView.clearFocus();
            findViewById(R.id.inputTextGroup).setVisibility(View.GONE);
        }
        // The scanner area is visible only for BarcodeScanning dialogs and hidden for every other
        // type.
        if (mDialogAction.type == DialogAction.Type.BarcodeScanning) {
            findViewById(R.id.barcode_scanner).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.barcode_scanner).setVisibility(View.GONE);
        }
        // While a dialog is expanded the controller is blocked. It is unblocked only through the
        // null branch above.
        mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        controller.setBlocked(true);
    }

    private void initContentWebView() {
        mWebViewBridge = findViewById(R.id.contentWebview);
        // The delegate is how the controller reports page events back to this activity. Most
        // callbacks either update the header views or present a DialogAction.
        this.controller = new WebPortalController(this, mPortalParams, mWebViewBridge, new WebPortalDelegate() {

            @Override
            public void onBeforeStartLoading(String url) {
                // The page stays invisible behind the progress bar until onLoadingFinished swaps
                // them back.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                mWebViewBridge.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFinished() {
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                mWebViewBridge.setVisibility(View.VISIBLE);
            }

            @Override
            public void onIconUpdated(String iconUrl) {
                Log.i(TAG, "onIconUpdated: " + iconUrl);
                mIconView.setImageURI(Uri.parse(iconUrl));
            }

            @Override
            public void onTitleUpdated(String title) {
                // A null title falls back to the default portal title for both the window title
                // and the header.
                if (title == null) {
                    title = getString(R.string.default_portal_title);
                }
                PortalActivity.this.setTitle(title);
                mTitleView.setText(title);
                Log.i(TAG, "onTitleUpdated: " + title);
            }

            @Override
            public void onThemeColorUpdated(int color) {
                // Kept so a later PDF viewer can be launched with the same status bar colour.
                portalStatusBarColor = color;
                PortalUtil.setStatusBarColor(PortalActivity.this, color);
            }

            @Override
            public void onLayersCommandRequested(Uri uri, boolean hasGesture) {

            }

            @Override
            public void onOpenAppRequested(Uri uri, boolean hasGesture) {
                Log.i(TAG, "onSpecialLinkOpenRequested: " + uri + (hasGesture ? " (gesture)" : " (no gesture)"));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app opens " + uri);
                }
            }

            @Override
            public void onOpenLinkRequested(Uri uri, boolean hasGesture) {
                Log.i(TAG, "onLinkOpenRequested: " + uri + (hasGesture ? " (gesture)" : " (no gesture)"));
                presentDialog(
                        new DialogAction()
                                .setMessage(getString(R.string.message_continue_with_external_link))
                                .setIcon(R.drawable.ic_link)
                                .setTitle(uri.getScheme() + "://" + uri.getHost())
                                .setSubtitle(getString(R.string.will_be_open_in_browser))
                                .setNegativeAction(getString(R.string.stay_here))
                                .setPositiveAction(getString(R.string.ok))
                                .addResolveHandler((p, i) -> onOpenAppRequested(uri, true)));
            }

            // Works out a file name, extension and MIME type, then checks connectivity, then
            // legacy storage permission. PDFs are downloaded and opened in DocumentViewerActivity.
            // Any other type asks for confirmation and then calls DownloadUtil.startDownload.
            @Override
            public void onDownloadRequested(Uri uri, String contentDisposition, @Nullable String suggestedFileName) {

                // Resolving the name and downloading a PDF both block, so the work runs off the UI
                // thread. A new single-thread executor is created for each request and shut down
                // once its task ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(
                                () -> {
                                    Log.i(TAG, "onDownloadRequested: " + uri);
                                    String fileExtension;
                                    String mimeType;
                                    String fileName;

                                    // A suggested name with a dot wins. The extension is the text
                                    // after its last dot, so "report.final.pdf" gives "pdf", and
                                    // the MIME type is looked up from that extension.
                                    if (suggestedFileName != null && suggestedFileName.contains(".")) {
                                        fileName = suggestedFileName;
                                        fileExtension =
                                                fileName.substring(fileName.lastIndexOf(".") + 1);
                                        mimeType =
                                                MimeTypeMap.getSingleton()
                                                        .getMimeTypeFromExtension(fileExtension);

                                    } else if (UriUtil.isDataUri(uri)) {
                                        var parsedUri =
                                                DataUri.parse(
                                                        uri.toString(), Charset.defaultCharset());
                                        mimeType = parsedUri.getMime();

                                        String filename = parsedUri.getFilename();
                                        fileExtension =
                                                MimeTypeMap.getSingleton()
                                                        .getExtensionFromMimeType(mimeType);

                                        if (filename == null) {
                                            filename = "file." + fileExtension;
                                        }
                                        fileName = filename;
                                    } else {
                                        // Otherwise the extension is taken from the URL, and the
                                        // name is guessed from the URL, the Content-Disposition
                                        // header and that extension's MIME type.
                                        fileExtension =
                                                MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                                        mimeType =
                                                MimeTypeMap.getSingleton()
                                                        .getMimeTypeFromExtension(fileExtension);
                                        fileName =
                                                URLUtil.guessFileName(
                                                        uri.toString(),
                                                        contentDisposition,
                                                        mimeType);
                                    }

                                    // Offline downloads stop at a dialog. presentDialog reposts
                                    // itself to the UI thread, because this code runs on the
                                    // executor thread.
                                    if (!mNetworkListener.isConnected()) {
                                        // We cannot download any file without an Internet
                                        // connection
                                        presentDialog(
                                                new DialogAction()
                                                        .setMessage(
                                                                getString(
                                                                        R.string
                                                                                .message_disconnected_title))
                                                        .setPositiveAction(
                                                                getString(R.string.ok)));
                                    } else if (Build.VERSION.SDK_INT
                                                    <= Build.VERSION_CODES.P
                                            && !hasWriteAndReadPermission()) {
                                        requestReadAndWritePermissionToDownload();
                                    } else if (Objects.equals(fileExtension, "pdf")) {

                                        // Only one PDF is opened at a time. The flag is cleared in
                                        // onActivityResult when the viewer started with
                                        // DocumentViewerActivity.REQUEST_CODE returns.
                                        if (lockDocumentViewer) {
                                            return;
                                        }

                                        lockDocumentViewer = true;

                                        
                                        var builder =
                                        DownloadUtil.createDownloadNotificationBuilder(
                                            PortalActivity.this, fileName);
                                    
                                        // A random id in [1000, 10000) makes it unlikely that two
                                        // downloads share the same notification.
                                        int notificationId = ThreadLocalRandom.current().nextInt(1000, 10000);

                                        // Shows an indeterminate progress bar while the blocking
                                        // download runs.
                                        builder
                                            .setContentText(getString(R.string.downloading_file))
                                            .setProgress(0, 0, true);
                                        
                                        DownloadUtil.notify(
                                                notificationId,
                                                builder,
                                            PortalActivity.this);

                                        // Blocks this executor thread. A null result means the
                                        // download failed.
                                        Uri downloadedUri =
                                            DownloadUtil.downloadFile(PortalActivity.this, uri.toString(), fileName);

                                        // On failure the lock is released and the same
                                        // notification changes to a failed message, replacing the
                                        // spinner.
                                        if (downloadedUri == null) {
                                            lockDocumentViewer = false;
                                            builder.setProgress(0, 0, false)
                                                    .setContentText(getString(R.string.download_failed));
                                            DownloadUtil.notify(notificationId, builder, PortalActivity.this);
                                            return;
                                        }

                                        // The notification is cancelled once the download succeeds,
                                        // before the viewer starts.
                                        DownloadUtil.cancelNotification(
                                                        notificationId,
                                                        PortalActivity.this);
                                        
                                        // The viewer receives the local URI, MIME type, extension,
                                        // name and the portal's status bar colour as extras.
                                        Intent documentViewerActivity =
                                                new Intent(
                                                        getApplicationContext(),
                                                        DocumentViewerActivity.class);
                                        documentViewerActivity.putExtra(
                                                "viewerUri", downloadedUri.toString());
                                        documentViewerActivity.putExtra("viewerMimetype", mimeType);
                                        documentViewerActivity.putExtra(
                                                "fileExtension", fileExtension);
                                        documentViewerActivity.putExtra("fileName", fileName);
                                        documentViewerActivity.putExtra(
                                                "statusBarColor", portalStatusBarColor);
                                        // The request code is matched in onActivityResult to
                                        // release lockDocumentViewer.
                                        startActivityForResult(
                                                documentViewerActivity,
                                                DocumentViewerActivity.REQUEST_CODE);
                                    } else {
                                        // For other types a confirmation dialog is shown, with a
                                        // subtitle of "Arquivo " plus the upper-cased extension;
                                        // "zip" gives "Arquivo ZIP". Accepting starts the download
                                        // through DownloadUtil.startDownload; cancelling does
                                        // nothing.
                                        presentDialog(
                                                new DialogAction()
                                                        .setMessage(
                                                                getString(
                                                                        R.string.message_download))
                                                        .setIcon(R.drawable.ic_cloud_download)
                                                        .setTitle(suggestedFileName)
                                                        .setSubtitle(
                                                                fileExtension == null
                                                                        ? null
                                                                        : "Arquivo "
                                                                                + fileExtension
                                                                                        .toUpperCase())
                                                        .setNegativeAction(getString(R.string.cancel))
                                                        .setPositiveAction(getString(R.string.download))
                                                        .addResolveHandler(
                                                                (p, i) ->
                                                                        DownloadUtil.startDownload(
                                                                                PortalActivity.this,
                                                                                uri.toString(),
                                                                                fileName)));
                                    }
                                });
                // shutdown accepts no new tasks but lets the already queued task run to
                // completion.
                executor.shutdown();
            }

            // Requires the "request-review" feature in mPortalParams.features. Without it an
            // exception is thrown back to the caller, and reviewManager is not started.
            @Override
            public void onRequestedStoreReview(String description) throws Exception {
                Log.i(TAG, "onRequestedStoreReview");
                // Only apps with the request-review feature can call this
                if (!mPortalParams.features.contains("request-review")) {
                    throw new Exception("Review can only be called by an app with permissions");
                } else {

                    reviewManager.init();
                }
            }

            // Returning true tells the WebView the alert is handled here. The only button confirms
            // the JsResult, and any rejection (back, close or replacement) cancels it.
            @Override
            public boolean onJsAlert(String message, JsResult result) {

                presentDialog(
                        new DialogAction()
                                .setMessage(message)
                                .setPositiveAction(getString(R.string.confirm))
                                .addRejectHandler((p, e) -> result.cancel())
                                .addResolveHandler((p, i) -> result.confirm()));

                return true;
            }

            // The negative button rejects the dialog, which cancels the JsResult. The positive
            // button resolves it and confirms.
            @Override
            public boolean onJsConfirm(String message, JsResult result) {

                presentDialog(
                    new DialogAction().setMessage(message)
                    .setNegativeAction(getString(R.string.cancel))
                    .setPositiveAction(getString(R.string.confirm))
                    .addRejectHandler((p, e) -> result.cancel())
                    .addResolveHandler((p, i) -> result.confirm()));

                return true;
            }

            // The positive button resolves with the text field's contents when the input has
            // showInputText, and that string is passed to result.confirm. Cancelling rejects and
            // cancels the prompt.
            @Override
            public boolean onJsPrompt(String message, String defaultValue, JsPromptResult result) {

                presentDialog(
                        new DialogAction()
                                .withInputText(defaultValue)
                                .setMessage(message)
                                .setNegativeAction(getString(R.string.cancel))
                                .setPositiveAction(getString(R.string.confirm))
                                .addRejectHandler((p, e) -> result.cancel())
                                .addResolveHandler((p, i) -> result.confirm(i.toString())));
                return true;
            }

            // A chosen file list is passed to the WebView callback. On rejection the callback
            // receives null unless the error is an OperationCanceledException. The return value of
            // checkAndRun is returned to the WebView.
            @Override
            public boolean onShowFileChooser(
                ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {

                var mediaChooserAction =
                    (MediaChooserAction) new MediaChooserAction(PortalActivity.this, params)
                                .addRejectHandler(
                                        (p, e) -> {
                                            if (!(e instanceof OperationCanceledException)) {
                                                filePathCallback.onReceiveValue(null);
                                            }
                                            presentDialog(
                                                    new DialogAction()
                                                            .setMessage(
                                                                    getString(
                                                                            R.string
                                                                                    .message_failed_select_file))
                                                            .setPositiveAction(getString(R.string.ok)));
                                        })
                        .addResolveHandler((p, i) -> filePathCallback.onReceiveValue((Uri[]) i));
                return mediaChooserAction.checkAndRun();
            }

            @Override
            public void onPermissionRequested(PermissionRequest request) {
                // Only trusted origins may request device resources
                if (!mPortalParams.isTrustedDomain(request.getOrigin().getHost())) {
                    request.deny();
                    presentDialog(
                        new DialogAction()
                            .setMessage(
                                getString(R.string.message_blocked_resource_origin))
                            .setPositiveAction(getString(R.string.ok)));
                    return;
                }

                // WebView resource names are mapped to Android permissions. Each permission the
                // user grants is stored as "grantedPermissions/<permission>" = "yes", so later
                // requests for it skip the dialog. Granted permissions are mapped back to
                // resources for request.grant.
                List<String> resourcesRequested =
                    PermissionAction.webViewResourceToPermissions(
                        Arrays.asList(request.getResources()));
                PermissionAction requestPermissionPromise =
                    new PermissionAction(PortalActivity.this, resourcesRequested);
                requestPermissionPromise.addRejectHandler((p, err) -> request.deny());
                requestPermissionPromise.addResolveHandler(
                        (p, o) -> {
                            List<String> granted = (List<String>) o;
                            for (String permission : granted) {
                                mPortalParams.setPreference(
                                        "grantedPermissions/" + permission, "yes");
                            }
                            List<String> grantedResources =
                                    PermissionAction.permissionToWebViewResources(granted);
                            request.grant(grantedResources.toArray(new String[grantedResources.size()]));
                        });

                // Skip the dialog when every requested permission was already granted
                boolean skipDialog = true;
                for (String permission : resourcesRequested) {
                    if (!mPortalParams.getPreferenceBool("grantedPermissions/" + permission)) {
                        skipDialog = false;
                        break;
                    }
                }
                if (skipDialog) {
                    requestPermissionPromise.resolve(resourcesRequested);
                } else {
                    presentDialog(requestPermissionPromise.buildDialog());
                }
            }

            @Override
            public void onPermissionRequestedCanceled(PermissionRequest request) {
                if (mDialogAction == null) {
                    return;
                }

                if (mDialogAction.type == DialogAction.Type.PermissionRequest) {
                    mDialogAction.reject(new Exception("Permission request canceled"));
                }
            }

            @Override
            public void onCloseRequested(String payload) {
                Log.i(TAG, "onCloseRequested: " + payload);
                // Once the activity is finishing, further close requests are ignored, so the
                // result set first is kept.
                if (isFinishing()) {
                    // We can not request to close if is already closing
                    return;
                }
                Intent intent = new Intent().putExtra(RESULT_PAYLOAD, payload);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onGoRequested(String path) {
                // Ends the portal with RESULT_OK and the requested path under RESULT_GO_TO_PATH
                // for the caller to navigate to.
                Intent intent = new Intent().putExtra(RESULT_GO_TO_PATH, path);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onReloadRequested() {
                controller.load();
            }

            @Override
            public void onStartBarcodeScanning(String message, BarcodeScanningOptions options, WebPromise webPromise) {
                
                barCodeScanner.scan(
                    options,
                    new PortalActivityBarCodeScanner.Callback() {
                        final Promise<JSObject> dialogPromise =
                            new DialogAction()
                                .setMessage(message)
                                .setNegativeAction("Parar")
                                .setType(DialogAction.Type.BarcodeScanning)
                                .addRejectHandler(
                                    (p, e) -> {
                                        webPromise.reject(e);
                                        barCodeScanner.stop();
                                    })
                                .addResolveHandler((p, v) -> webPromise.resolve(v));

                        @Override
                        public void onStart() {
                            presentDialog(dialogPromise);
                        }

                        @Override
                        public void onSuccess(BarcodeResult barcodeResult) {
                            JSObject data = new JSObject();
                            data.put("text", barcodeResult.getText());
                            data.put("format", barcodeResult.getBarcodeFormat().toString());
                            dialogPromise.resolve(data);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            dialogPromise.reject(e);
                        }
                    });
            }

            @Override
            public void onAskUpdateWebArchiveVersion(WebArchive w) {
                 presentDialog(
                        new DialogAction()
                        .setMessage("Instalamos uma nova versão deste app. Quando deseja utilizar?")
                        .setNegativeAction("Da próxima vez")
                        .setPositiveAction("Agora")
                        .addResolveHandler((p, i) -> controller.load(w, null)));
            }
        });
    }


    /**
     * Reports connectivity changes to the controller. A returning connection closes an open
     * Network-type dialog. A lost connection shows an offline dialog only when
     * controller.isOffline() is true and at most once per ALERT_OFFLINE_PERIOD (60000 ms).
     */
    private void initNetworkListener() {
        mNetworkListener =
                new NetworkListener(this) {
                    final long ALERT_OFFLINE_PERIOD = 1000 * 60;
                    long lastAlertShown = 0;

                    @Override
                    public void onAvailable() {
                        controller.setNetworkConnected(true);
                        if (mDialogAction == null) return;

                        if (mDialogAction.type == DialogAction.Type.Network) {
                            mDialogAction.reject(new Exception("network is available"));
                        }
                    }

                    @Override
                    public void onUnavailable() {
                        controller.setNetworkConnected(false);
                        // check if enough time passed since the last alert
                        long now = System.currentTimeMillis();
                        // lastAlertShown starts at 0, so the first drop always qualifies. After an
                        // alert at time t, a drop at t+30 s is suppressed and one at t+61 s is
                        // shown.
                        boolean isTimeAllowed =
                                (now - lastAlertShown) > ALERT_OFFLINE_PERIOD;

                        if (!controller.isOffline() || !isTimeAllowed) {
                            return;
                        }

                        lastAlertShown = now;

                        presentDialog(
                                new DialogAction()
                                        .setType(DialogAction.Type.Network)
                                        .setMessage(
                                                getString(R.string.message_disconnected))
                                        .setIcon(R.drawable.ic_wifi_slash)
                                        .setTitle(
                                                getString(
                                                        R.string.message_disconnected_title))
                                        .setPositiveAction(
                                                getString(
                                                        R.string.keep_like_this)));
                    }
                };

        // Pushes the current state once at setup, so the controller knows it before the first load
        // in onCreate.
        controller.setNetworkConnected(mNetworkListener.isConnected());
    }

    /**
     * Binds the header and dialog views, hides the subtitle when the description is null or blank,
     * configures the bottom sheet, and wires the close, negative and positive buttons to
     * mDialogAction.
     */
    private void initDialog() {

        mCloseBtn = findViewById(R.id.close);
        mIconView = findViewById(R.id.portalIcon);
        mTitleView = findViewById(R.id.portalTitle);
        TextView mSubTitle = findViewById(R.id.portalSubTitle);
        final View bottomSheetView = findViewById(R.id.bottomSheet);
        inputTextView = findViewById(R.id.dialogInputText);

        if (mPortalParams.description == null
                || mPortalParams.description.trim().equals("")) {
            mSubTitle.setVisibility(View.GONE);
        } else {
            mSubTitle.setVisibility(View.VISIBLE);
            mSubTitle.setText(mPortalParams.description);
        }

        // The cast needs the view's layout behavior to be LockableBottomSheetBehavior.
        // setHideable(true) lets the keyboard listener move the sheet to STATE_HIDDEN.
        mBottomSheet = (LockableBottomSheetBehavior) LockableBottomSheetBehavior.from(bottomSheetView);
        mBottomSheet.setLocked(true);
        mBottomSheet.setHideable(true);
        mBottomSheet.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(@NonNull View v, float slideOff) {
                        mCloseBtn.setAlpha(1.0f - slideOff);
                        mWebViewBridge.setAlpha(
                                1.0f - (slideOff * EXPANDED_DIM_PERCENT));
                    }

                    @Override
                    public void onStateChanged(@NonNull View view, int state) {
                    }
                });

        // The close button closes the portal only when no dialog is open. With a dialog showing it
        // does nothing.
        mCloseBtn.setOnClickListener(
                v -> {
                    if (mDialogAction == null) {
                        controller.close();
                    }
                });

        // With no dialog the buttons only re-sync the sheet. Otherwise negative rejects with
        // "canceled", and positive resolves with the field's text for input dialogs or with true
        // for all others.
        findViewById(R.id.btnNegative)
                .setOnClickListener(
                        v -> {
                            if (mDialogAction == null) {
                                refreshDialogState();
                                return;
                            }
                            mDialogAction.reject(new Exception("canceled"));
                        });
        findViewById(R.id.btnPositive)
                .setOnClickListener(
                        v -> {
                            if (mDialogAction == null) {
                                refreshDialogState();
                                return;
                            }
                            if (mDialogAction
                                    .getInput()
                                    .getBoolean("showInputText", false)) {
                                mDialogAction.resolve(inputTextView.getText().toString());
                            } else {
                                mDialogAction.resolve(true);
                            }
                        });
    }

    /**
     * Adjusts the sheet and the WebView margin when the keyboard opens or closes. An open dialog
     * keeps the sheet expanded with the original margin. An opened keyboard with no dialog hides
     * the sheet and drops the margin to 0 so the page uses the freed space. A closed keyboard
     * restores the collapsed sheet and the margin.
     */
    private void initKeyboardListener() {
        final View rootView = findViewById(R.id.rootView);

        KeyboardListener k = new KeyboardListener(rootView);

        // Captured once at setup, so the margin restored later is the layout's value rather than
        // the 0 set while the keyboard is open.
        final var originalBottomMargin = ((ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams()).bottomMargin;
        k.addListener(
            (opened) -> {
                var webviewParams = ((ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams());

                if (mDialogAction != null) {
                    mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    webviewParams.bottomMargin = originalBottomMargin;
                } else if (opened) {
                    mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                    webviewParams.bottomMargin = 0;
                } else {
                    mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    webviewParams.bottomMargin = originalBottomMargin;
                }

                mWebViewBridge.setLayoutParams(webviewParams);
            });
    }

    /**
     * Built while the activity is being constructed, before onCreate. It receives scan requests
     * from the delegate and camera permission results for
     * BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE.
     */
    private final PortalActivityBarCodeScanner barCodeScanner = new PortalActivityBarCodeScanner(this);

    private final LayersGeolocation layersGeolocation = new LayersGeolocation(this);

    /**
     * Lets onRequestPermissionsResult route LOCATION_PERMISSION_REQUEST_CODE results to this
     * instance.
     */
    public LayersGeolocation getGeolocation() {
        return layersGeolocation;
    }

    /**
     * The session is supplied through a lambda because mPortalParams is still null at
     * construction. The lambda reads the value assigned in onCreate when it is called.
     */
    private final ReviewManager reviewManager =
        new ReviewManager(
            this, () -> mPortalParams.session);
}
