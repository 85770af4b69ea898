/*
 * Displays one document handed over by intent extras and lets the user share or download it. When
 * both a viewer URI and a MIME type are given, that URI is shown directly. Otherwise the URL,
 * either a data: URI or a network URL, is copied on a worker thread into a file in the app's files
 * directory. The main thread then opens the viewer on a FileProvider content URI for that file.
 * Only application/pdf is rendered: other types show a not-supported text, and any failure shows
 * an error text. The options sheet works only after the PDF has loaded, and the copied file is
 * deleted in onDestroy.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.facebook.common.util.UriUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.ooxi.jdatauri.DataUri;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class DocumentViewerActivity extends AppCompatActivity implements OnLoadCompleteListener, OnErrorListener {
    private String url;
    private String fileName;
    /**
     * Taken from the intent. For a data: URI the copy step replaces it with the extension that
     * matches the URI's MIME type, and shareFile compares it with "pdf".
     */
    private String fileExtension;
    private String viewerUri;
    private String viewerMimetype;
    private PDFView pdfView;
    /**
     * Set only in loadComplete. Until then onOptionsBtnClick returns at once, so share and
     * download need a rendered PDF.
     */
    private boolean loadedViewer = false;
    public static final int REQUEST_CODE = 33;
    /**
     * Written on the copy thread by getFileOutputStream before openViewer is posted, then read on
     * the main thread to build the content URI and deleted in onDestroy. It stays null when a
     * viewer URI is supplied.
     */
    private File tempFile = null;
    private TextView noSupportTextView;
    private TextView onErrorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("URL");
        fileName = getIntent().getStringExtra("fileName");
        fileExtension = getIntent().getStringExtra("fileExtension");
        viewerUri = getIntent().getStringExtra("viewerUri");
        viewerMimetype = getIntent().getStringExtra("viewerMimetype");
        // With no color in the intent the status bar falls back to opaque white.
        int statusBarColor = getIntent().getIntExtra("statusBarColor", 0xFFFFFFFF);
        PortalUtil.setStatusBarColor(this, statusBarColor);

        setContentView(R.layout.document_viewer);
        // The spinner stays up until loadComplete, openNoSupportType or onDocumentViewerError
        // hides it.
        showLoader(true);

        this.pdfView = findViewById(R.id.PDFView);

        TextView fileNameTextView = findViewById(R.id.fileName);
        fileNameTextView.setText(fileName);
        noSupportTextView = findViewById(R.id.noSupportText);
        onErrorTextView = findViewById(R.id.onErrorText);

        findViewById(R.id.returnButton).setOnClickListener(v -> {
            onCloseBtnClick();
        });

        findViewById(R.id.optionsButton).setOnClickListener(v -> {
            onOptionsBtnClick();
        });

        // A supplied viewer URI and MIME type together skip the copy step. Otherwise a URL must be
        // present to copy into the temp file.
        if (this.viewerUri == null || this.viewerMimetype == null) {
            if (url == null) {
                onDocumentViewerError();
            } else {
                setupTempFileAndInitializeViewer();
            }
        } else {
            openViewer(this.viewerMimetype);
        }
    }

    @Override
    protected void onDestroy() {
        if (tempFile != null) {
            // The delete result is ignored, and when no copy was ever started tempFile is null and
            // there is nothing to remove.
            tempFile.delete();
        }
        super.onDestroy();
    }

    private void openViewer(String type) {
        // A null type, such as a URL with no known extension, is not supported.
        if ("application/pdf".equals(type)) {
            openPDFViewer();
        } else {
            openNoSupportType();
        }
    }

    /**
     * Opens a stream that overwrites a file of the given name in getFilesDir() and records that
     * file in tempFile. The canonical path must begin with the files directory plus a separator,
     * so a name such as "../x" that resolves elsewhere returns null and leaves tempFile unchanged.
     * Any exception, including the one File throws for a null name, also returns null, and the
     * caller turns that into an IOException.
     */
    private OutputStream getFileOutputStream(String name) {
        try {
            File internalStorageDir = getFilesDir();
            File file = new File(internalStorageDir, name);
            String basePath = internalStorageDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
            tempFile = file;

            // An existing file of the same name is removed first, and tempFile then points at a
            // fresh File object for the same path.
            if (file.exists()) {
                file.delete();
                file = new File(internalStorageDir, name);
                tempFile = file;
            }

            return new FileOutputStream(file);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on a worker thread because it may do network I/O. openViewer and the error view are
     * posted back to the main looper. The executor is shut down once the copy ends.
     */
    private void setupTempFileAndInitializeViewer() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());

            String mimeType = null;
            // The first guess comes from the URL's extension. For example, a URL ending in
            // report.pdf gives pdf and then application/pdf, while an unknown extension leaves the
            // type null and openViewer treats it as unsupported.
            String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFromUrl);
            Uri uriType = Uri.parse(url);

            InputStream in;
            String tmpFileName;
            try {

                if (UriUtil.isDataUri(uriType)) {
                    DataUri parsedUri = DataUri.parse(url, Charset.defaultCharset());
                    // For data: URIs the URI's own MIME type replaces the extension guess, and the
                    // extension is derived back from it so that shareFile sees it.
                    mimeType = parsedUri.getMime();
                    tmpFileName = parsedUri.getFilename();
                    fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                    if (tmpFileName == null) {
                        // A data URI without a filename is saved as "file." plus the derived
                        // extension, e.g. file.pdf.
                        tmpFileName = "file." + fileExtension;
                    }

                    in = new ByteArrayInputStream(parsedUri.getData());
                } else if (UriUtil.isNetworkUri(uriType)) {
                    // Network documents are saved under the fileName from the intent.
                    tmpFileName = fileName;
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    int response = connection.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(connection.getInputStream());
                    } else {
                        // Any status other than 200 ends in the error view, the same as a failed
                        // read.
                        throw new IOException();
                    }
                } else {
                    // A scheme that is neither data nor a network scheme cannot be copied.
                    throw new IOException();
                }

                // Get the output stream for the temp File. Both streams are closed whatever
                // the copy ends in.
                try (InputStream input = in;
                     OutputStream out = this.getFileOutputStream(tmpFileName)) {
                    // A null stream means the name was rejected or the file could not be opened.
                    if(out == null) {
                        throw new IOException();
                    }
                    // Copy the stream to the temp file
                    byte[] buf = new byte[8192];
                    int len;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    while ((len = input.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (IOException | ClassCastException e) {
                // A ClassCastException is a network URL that is not https.
                handler.post(this::onDocumentViewerError);
                return;
            }

            // Copied to a final local so that the posted lambda can capture it.
            String finalMimeType = mimeType;
            handler.post(() -> {
                openViewer(finalMimeType);
            });
        });
        executor.shutdown();
    }

    private void showLoader(boolean isVisible) {
        int visible = isVisible ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.fileViewerProgressBar).setVisibility(visible);
    }

    private void onCloseBtnClick() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onOptionsBtnClick() {
        if (!loadedViewer) {
            return;
        }

        View bottomSheetView = getLayoutInflater().inflate(R.layout.document_viewer_bottom_sheet, null);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);

        // Each sheet action closes the sheet after starting its work.
        bottomSheetView.findViewById(R.id.shareButton).setOnClickListener(view -> {
            shareFile();
            bottomSheetDialog.cancel();
        });

        bottomSheetView.findViewById(R.id.downloadButton).setOnClickListener(view -> {
            startDownload();
            bottomSheetDialog.cancel();
        });

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }

    private void startDownload() {
        // Without a viewerUri the document is downloaded again from its URL.
        if (this.viewerUri == null) {
            DownloadUtil.startDownload(this, url, fileName);
            return;
        }
        // With a supplied viewer URI nothing is fetched; the success notification is raised at
        // once, pointing at that URI and its MIME type.
        DownloadUtil.notifyDownloadDone(this, Uri.parse(this.viewerUri), this.viewerMimetype, fileName);
    }

    private void shareFile() {
        // Only the extension decides: a pdf is shared as a file stream, and anything else is
        // shared as the plain text of its URL.
        if (fileExtension.equals("pdf")) {
            startShareActivity(getTempFileContentURI(), "application/pdf");
        } else {
            startShareActivity(Uri.parse(url), "text/plain");
        }
    }

    private Uri getTempFileContentURI() {
        // A supplied viewer URI is used as it is. Otherwise the copied temp file is exposed
        // through this package's FileProvider authority.
        if (this.viewerUri != null) {
            return Uri.parse(this.viewerUri);
        }

        String fileProviderName = getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(this, fileProviderName, tempFile);
        grantUriPermission(fileProviderName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    private void startShareActivity(Uri uri, String mimeType) {
        Intent shareSheetIntent = new Intent();
        shareSheetIntent.setAction(Intent.ACTION_SEND);
        // For a file, the URI goes into EXTRA_STREAM with a read grant and is also set as
        // ClipData, so that the grant carries through the chooser to the app the user picks.
        if (mimeType.equals("application/pdf")) {
            shareSheetIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareSheetIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareSheetIntent.setClipData(ClipData.newRawUri("", uri));
        } else {
            shareSheetIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        }
        shareSheetIntent.setType(mimeType);
        startActivity(Intent.createChooser(shareSheetIntent, null));
    }

    private void openNoSupportType() {
        showLoader(false);
        noSupportTextView.setVisibility(View.VISIBLE);
    }

    private void onDocumentViewerError() {
        showLoader(false);
        onErrorTextView.setVisibility(View.VISIBLE);
    }

    private void openPDFViewer() {
        this.pdfView = findViewById(R.id.PDFView);
        // Loads from getTempFileContentURI, which gives either the supplied viewer URI or the
        // finished temp file. The outcome comes back to loadComplete or onError on this activity.
        pdfView.fromUri(getTempFileContentURI())
                .spacing(10)
                .onLoad(this)
                .onError(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .enableAnnotationRendering(true)
                .load();
    }

    @Override
    public void loadComplete(int nbPages) {
        this.loadedViewer = true;
        showLoader(false);
        // The PDF view is made visible only here, after a successful load.
        pdfView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable t) {
        // Load failures from the PDF library show the same error text as copy failures.
        onDocumentViewerError();
    }
}
