/*
 * Checks the portal's download flow from request to result. A file arrives from the bridge, the
 * WebView download listener or a link. A confirm dialog is accepted, and the bytes land in a
 * MediaStore row with a notification that opens them; PDFs also go to DocumentViewerActivity. Each
 * test gets a fresh Media provider and temp folder, a fresh PortalFileProvider, and an https
 * server whose certificate the default HttpsURLConnection trusts until tearDown restores the
 * defaults. Results appear only after queued work runs, so helpers poll with await and idle
 * PortalHost between checks.
 */
package digital.layers.Portal;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Downloads and the document viewer. The device's MediaStore is played by {@link Media}, the
 * download server by an https MockWebServer the JVM trusts for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The body served for .pdf paths, compared byte for byte against the files the app saves.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj <</Type /Pages>> endobj\n2 0 obj <</Type /Page>> endobj\n"
            + "3 0 obj <</Type /Page>> endobj\n%%EOF\n";

    /**
     * Per-test folder, which becomes Media.dir in setUp.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * JVM-wide defaults saved in setUp and put back in tearDown, so trust in the test certificate
     * does not outlast the test.
     */
    private SSLSocketFactory sockets;
    private HostnameVerifier verifier;

    /** The MediaStore: rows are files named by DISPLAY_NAME in a temp dir, opened as file streams. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; setUp reassigns it for each
         * test.
         */
        static File dir;
        /**
         * A row's id is its index here, so tests reach a saved file with files.get(parseId(uri)).
         */
        static final List<File> files = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Each insert adds a row whose id is its position; for example, the first insert gets the
         * uri ending in /0. The file is created only when an output stream is opened.
         */
        public Uri insert(Uri uri, ContentValues values) {
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            files.add(file);
            Uri row = ContentUris.withAppendedId(uri, files.size() - 1);
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Streams are registered per row uri on the shadow resolver, so the app's writes and
            // reads for that row go to the file.
            resolver.registerOutputStreamSupplier(row, () -> open(() -> new FileOutputStream(file)));
            resolver.registerInputStreamSupplier(row, () -> open(() -> new FileInputStream(file)));
            return row;
        }
        /**
         * A display name with a folder that does not exist, such as sem/pasta.csv, makes
         * FileOutputStream throw. The null then surfaces as a failed download.
         */
        static <T> T open(Callable<T> stream) {
            try { return stream.call(); } catch (Exception e) { return null; } // the resolver then refuses
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Media.dir = tmp.newFolder();
        Media.files.clear();
        // Registered under the MediaStore authority, media, so the app's MediaStore inserts land
        // in this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
        // The app's FileProvider afresh: its static path cache still holds an earlier test's files dir.
        ProviderInfo files = new ProviderInfo();
        files.authority = "com.example.schoolapp.fileprovider";
        // Lets share intents hand out read grants for this provider's uris.
        files.grantUriPermissions = true;
        Robolectric.buildContentProvider(PortalFileProvider.class).create(files);
        // One self-made certificate for localhost serves as the server's identity and, further
        // down, as the client's only trusted certificate.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // false: the server speaks TLS directly rather than acting as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // The response depends on the path. missing gives a 404, fake gives a non-PDF body, other
        // .pdf paths give PDF, and the rest get an 8-byte CSV. For example, /missing/first.pdf is
        // a 404 because missing is checked first.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Late enough that the viewer is laid out first.
                if (path.contains("missing")) return new MockResponse().setResponseCode(404).setHeadersDelay(1, SECONDS);
                return new MockResponse().setBody(path.contains("fake") ? "not a pdf" : path.contains(".pdf") ? PDF : "a,b\n1,2\n");
            }
        });
        server.start();
        // Saved before being replaced, for tearDown to restore.
        sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Only the test certificate is trusted, so default HttpsURLConnection clients accept this
        // server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        // Hostnames are accepted only if they are localhost, the certificate's only name.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost"));
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        server.shutdown();
    }

    /**
     * Runs PortalHost.idle before each check, for up to ten seconds. A null result means not yet,
     * so boolean callers return true or null, since false would end the wait.
     */
    private static <T> T await(Supplier<T> found) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            PortalHost.idle();
            T value = found.get();
            if (value != null) return value;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Finds a posted notification by its text; null keeps await polling.
     */
    private static Notification notification(String text) {
        Context app = RuntimeEnvironment.getApplication();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Builds the bridge payload and leaves filename out when null, so the app must name the file
     * itself.
     */
    private static JSObject download(String url, String filename) {
        JSObject payload = new JSObject().put("url", url);
        return filename == null ? payload : payload.put("filename", filename);
    }

    /** Waits for the portal's dialog asking to download, then accepts it. */
    private static void accept(PortalActivity portal, String subtitle) {
        // Waits for the confirm message, then checks the subtitle naming the type, for example
        // Arquivo CSV for a .csv file.
        await(() -> text(portal, R.id.message).equals("Deseja baixar este arquivo?") ? true : null);
        assertEquals(subtitle, text(portal, R.id.actionSubtitle));
        portal.findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void dataUriFromBridgeIsSavedWithNotificationThatOpensIt() throws Exception {
        PortalActivity portal = PortalHost.launch(PortalHost.intent("https://localhost/")).get();
        // The response comes before the user accepts, so success means only that the request was
        // taken.
        String id = PortalHost.send(portal, "download", download("data:text/plain;filename=notes.txt;base64,b2zDoQ==", "notes.txt"));
        assertTrue(PortalHost.awaitResponse(id).getBool("success"));
        accept(portal, "Arquivo TXT");
        // A file: URL is refused outright.
        id = PortalHost.send(portal, "download", download("file:///sdcard/notes.txt", null));
        assertFalse(PortalHost.awaitResponse(id).getBool("success"));

        Notification done = await(() -> notification("Download concluído. Toque para abrir."));
        assertEquals("notes.txt", done.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The notification's uri names the MediaStore row, and its id indexes Media.files to read
        // the bytes that were written.
        assertEquals("olá", read(Media.files.get((int) ContentUris.parseId(open.getData()))));
        assertEquals("Download concluído", ShadowToast.getTextOfLatestToast());

        // sem/ names a folder that Media lacks, so opening the stream fails after the user
        // accepts.
        PortalHost.send(portal, "download", download(url("/files/table.csv"), "sem/pasta.csv"));
        accept(portal, "Arquivo CSV");
        await(() -> notification("Falha no download")); // no such folder in the MediaStore
    }

    @Test
    public void httpsFilesFromListenerAndLinkAreSavedOrFail() throws Exception {
        PortalActivity portal = PortalHost.launch(PortalHost.intent("https://localhost/")).get();
        // Hands the WebView's listener a CSV download of length 8, the size of the body the server
        // returns.
        shadowOf(PortalHost.webView(portal)).getDownloadListener().onDownloadStart(url("/files/table.csv"), "", null, "text/csv", 8);
        accept(portal, "Arquivo CSV");
        await(() -> notification("Download concluído. Toque para abrir."));
        // With no filename given, the file takes the URL's last path segment as its name.
        assertEquals("a,b\n1,2\n", read(new File(Media.dir, "table.csv")));

        // Loading a link to a file is taken over (true) and turned into a download. Its late 404
        // ends in the failure notification.
        assertTrue(PortalHost.webViewClient(portal).shouldOverrideUrlLoading(PortalHost.webView(portal), url("/missing/archive.zip")));
        accept(portal, "Arquivo ZIP");
        await(() -> notification("Falha no download"));
    }

    @Test
    public void offlineDownloadShowsTheNotice() {
        PortalActivity portal = PortalHost.launch(PortalHost.intent("https://localhost/")).get();
        // No active network: the portal shows a notice instead of downloading and starts nothing.
        shadowOf((ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PortalHost.send(portal, "download", download(url("/doc.pdf"), null));
        await(() -> text(portal, R.id.message).equals("Sem conexão") ? true : null);
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    /** Downloads a PDF through the bridge and returns the viewer intent (code 33), then unlocks. */
    private static Intent viewerIntent(PortalActivity portal, JSObject payload) {
        PortalHost.send(portal, "download", payload);
        IntentForResult started = await(() -> shadowOf(portal).getNextStartedActivityForResult());
        assertEquals(33, started.requestCode);
        shadowOf(portal).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return started.intent;
    }

    @Test
    public void namesTheFileFromGivenNameDataUriOrUrl() {
        PortalActivity portal = PortalHost.launch(PortalHost.intent("https://localhost/")).get();
        // Each row holds a url, a given filename and the expected name. A given name is kept as
        // is, and a data uri falls back to file.pdf. Otherwise the URL's last segment is used,
        // percent-decoded and without its query. A name with no extension, such as guide, gets
        // .pdf appended.
        String[][] cases = {
                {url("/a.pdf"), "report.v2.pdf", "report.v2.pdf"},
                {"data:application/pdf;base64,JVBERi0=", null, "file.pdf"},
                {url("/docs/Annual%20report.pdf?x=1"), null, "Annual report.pdf"},
                {url("/docs/guide.pdf"), "guide", "guide.pdf"},
        };
        for (String[] c : cases) {
            Intent intent = viewerIntent(portal, download(c[0], c[1]));
            // The url is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[2], intent.getStringExtra("fileName"));
            assertEquals("pdf", intent.getStringExtra("fileExtension"));
            assertEquals("application/pdf", intent.getStringExtra("viewerMimetype"));
        }
        // A name with a folder fails even for a PDF, ending in the failure notification instead of
        // the viewer.
        PortalHost.send(portal, "download", download(url("/a.pdf"), "sem/a.pdf"));
        await(() -> notification("Falha no download"));
    }

    @Test
    public void pdfOpensViewerThatSharesDownloadsAndReturns() throws Exception {
        PortalActivity portal = PortalHost.launch(PortalHost.intent("https://localhost/")).get();
        Intent intent = viewerIntent(portal, download(url("/docs/guide.pdf"), null));
        // The viewer is handed the MediaStore row's uri, and that row holds exactly the served
        // PDF.
        Uri saved = Uri.parse(intent.getStringExtra("viewerUri"));
        assertEquals(PDF, read(Media.files.get((int) ContentUris.parseId(saved))));

        // Built from the captured intent, as Android would start it from the portal.
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup().get();
        PortalHost.idle();
        assertEquals(intent.getIntExtra("statusBarColor", 0), viewer.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.PDFView).getVisibility());
        assertTrue(viewer.findViewById(R.id.fileViewerProgressBar).getVisibility() != View.VISIBLE);
        assertEquals("guide.pdf", text(viewer, R.id.fileName));

        // Sharing sends the saved MediaStore uri through a chooser, with a read grant attached.
        viewer.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Download from this viewer reports at once, with no await. Its notification opens the
        // same saved uri.
        viewer.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).performClick();
        Notification done = notification("Download concluído. Toque para abrir.");
        assertEquals(saved, shadowOf(done.contentIntent).getSavedIntent().getData());
        assertEquals("Download concluído", ShadowToast.getTextOfLatestToast());

        // Return finishes the viewer with RESULT_CANCELED.
        viewer.findViewById(R.id.returnButton).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        // A PDF that fails shows the failure and leaves the next one free to open.
        PortalHost.send(portal, "download", download(url("/missing/first.pdf"), null));
        await(() -> notification("Falha no download"));
        // second.pdf reaching the viewer shows that the failed first PDF left the portal free.
        viewerIntent(portal, download(url("/docs/second.pdf"), null));
    }

    /** Opens the viewer with a URL and waits until the view with id shows is visible and laid out. */
    private static DocumentViewerActivity viewer(String url, String fileName, String fileExtension, int shows) {
        // Only URL, fileName and fileExtension are passed, with no viewerUri, so the viewer
        // fetches or decodes the file itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentViewerActivity.class)
                .putExtra("URL", url).putExtra("fileName", fileName).putExtra("fileExtension", fileExtension);
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup().get();
        // Being shown is not enough on its own; a width above 0 means layout has run.
        await(() -> viewer.findViewById(shows).isShown() && viewer.findViewById(shows).getWidth() > 0 ? true : null);
        return viewer;
    }

    @Test
    public void viewerCopiesUrlOrDataUriIntoFilesFirst() throws Exception {
        // Although fileExtension is html, the PDF view shows, and the file is first copied into
        // filesDir under fileName.
        DocumentViewerActivity fromUrl = viewer(url("/docs/copy.pdf"), "copy.pdf", "html", R.id.PDFView);
        assertEquals(PDF, read(new File(fromUrl.getFilesDir(), "copy.pdf")));
        fromUrl.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        Intent send = shadowOf(fromUrl).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A viewer opened from a URL shares the link as text rather than the file.
        assertEquals("text/plain", send.getType());
        assertEquals(url("/docs/copy.pdf"), send.getStringExtra(Intent.EXTRA_TEXT));
        fromUrl.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).performClick();
        // Downloading from this viewer saves a new MediaStore file named copy.pdf.
        await(() -> notification("Download concluído. Toque para abrir."));
        assertEquals(PDF, read(new File(Media.dir, "copy.pdf")));

        // A nameless data uri is written as file.pdf and shared through PortalFileProvider's files
        // path.
        DocumentViewerActivity fromData = viewer("data:application/pdf;base64,"
                + android.util.Base64.encodeToString(PDF.getBytes(), android.util.Base64.NO_WRAP), null, null, R.id.PDFView);
        assertEquals(PDF, read(new File(fromData.getFilesDir(), "file.pdf")));
        fromData.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        send = shadowOf(fromData).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.schoolapp.fileprovider/files/file.pdf", stream.toString());
    }

    @Test
    public void viewerRefusesOtherTypesAndShowsFailures() {
        // Plain text is not a supported type, so the no-support text shows instead of an error.
        viewer("data:text/plain;base64,b2s=", null, null, R.id.noSupportText);
        // A name containing .. ends on the error text, and nothing is written beside filesDir.
        File files = viewer(url("/docs/x.pdf"), "../outside.pdf", "pdf", R.id.onErrorText).getFilesDir();
        assertFalse(new File(files.getParentFile(), "outside.pdf").exists());
        // A 404, a .pdf body that is not a PDF, plain http, and a null URL all end on the error
        // text.
        viewer(url("/missing/x.pdf"), "x.pdf", "pdf", R.id.onErrorText);
        viewer(url("/fake.pdf"), "fake.pdf", "pdf", R.id.onErrorText);
        viewer("http://localhost/x.pdf", "x.pdf", "pdf", R.id.onErrorText);
        viewer(null, "x.pdf", "pdf", R.id.onErrorText);
        // Neither the name nor the extension gives a type, so this counts as unsupported rather
        // than an error.
        viewer(url("/docs/boletim"), "boletim", null, R.id.noSupportText);
    }
}
