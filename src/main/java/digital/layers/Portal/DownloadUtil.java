/*
 * Saves a document given as an https URL or a data: URI into the device's public Downloads and
 * reports the result through notifications. Both download paths first settle a file name and
 * extension, preferring what a data URI carries. They then take a destination from
 * getDownloadedFileAccordinglyToApiVersion: a MediaStore Downloads entry on API 29 and above, or a
 * uniquely named file in the public Downloads directory below that. startDownload works on its own
 * thread, shows an indeterminate progress notification, and replaces it with a success or failure
 * notification under the same id. downloadFile copies on the caller's thread and only returns the
 * URI. A finished notification opens the file through an ACTION_VIEW intent, and file URIs are
 * turned into FileProvider content URIs first.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.facebook.common.util.UriUtil;
import com.github.ooxi.jdatauri.DataUri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HttpsURLConnection;

public class DownloadUtil {
    /**
     * Request code for the PendingIntent that opens a finished download from its notification.
     */
    public static final int OPEN_FROM_NOTIFICATION_REQUEST_CODE = 80;

    /**
     * The split is on the last dot only, so "report.v2.pdf" gives "report.v2" and "pdf". The first
     * free name among "report.v2.pdf", "report.v2(1).pdf", "report.v2(2).pdf", … is returned. A
     * name without an extension is numbered at its end, e.g. "notes(1)".
     */
    private static File getUniqueFileName(String fileName, File dir) {
        // A name whose only dot comes first, such as ".env", splits into an empty name and ".env",
        // so the next free name is "(1).env".
        String[] fileNameParts = fileName.split("\\.(?=[^\\.]+$)");
        String name = fileNameParts[0];
        String extension = fileNameParts.length > 1 ? "." + fileNameParts[1] : "";
        int count = 0;
        File file = new File(dir, fileName);
        while (file.exists()) {
            count = count + 1;
            fileName = name + "(" + count + ")" + extension;
            file = new File(dir, fileName);
        }
        return file;
    }

    /**
     * True only when the canonical path of file lies below dir. The trailing separator stops a
     * sibling directory whose name merely starts with dir's name from matching, and a path that
     * cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File file, File dir) {
        try {
            String basePath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    public static NotificationCompat.Builder createDownloadNotificationBuilder(Activity activity, String title) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("download_channel", "Download de arquivo", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The builder is returned without being posted; callers add text, progress and a tap
        // action, then pass it to notify.
        return new NotificationCompat.Builder(activity, "download_channel")
                .setSmallIcon(R.drawable.ic_cloud_download)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Posting again with an id that is already showing replaces that notification, which is how
     * startDownload moves from progress to failure or success.
     */
    public static void notify(int id, NotificationCompat.Builder builder, Activity activity) {
        Log.i("DOWNLOAD_NOTIFICATION", id + " " + builder);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Removes the notification with the given id if it is showing.
     */
    public static void cancelNotification(int id, Activity activity) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        notificationManager.cancel(id);
    }

    /**
     * Returns the destination URI together with an open stream, or with a null stream when the
     * destination cannot be opened. The caller owns the stream and must close it.
     */
    private static DownloadedFile getDownloadedFileAccordinglyToApiVersion(Activity activity, String url, String fileName) {
        OutputStream outputStream = null;
        Uri uri;
        // API 29 and above insert a Downloads row through the ContentResolver and write through
        // it, instead of using a direct path in public storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            ContentValues values = new ContentValues();
            String contentUri = url;
            // A data: URI is not stored in the download and referer columns; the text local is
            // stored in its place.
            if (UriUtil.isDataUri(Uri.parse(url))) {
                contentUri = "local";
            }
            values.put(MediaStore.DownloadColumns.DOWNLOAD_URI, contentUri);
            values.put(MediaStore.DownloadColumns.REFERER_URI, contentUri);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            ContentResolver resolver = activity.getContentResolver();
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            try {
                outputStream = resolver.openOutputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = getUniqueFileName(fileName, dir);
            uri = Uri.fromFile(file);
            try {
                // A name whose canonical path leaves the Downloads directory is treated as
                // unopenable and yields a null stream.
                if (!isInsideDirectory(file, dir)) {
                    throw new FileNotFoundException(file.getPath());
                }
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return new DownloadedFile(uri, outputStream);
    }

    /**
     * This is the blocking variant: it does network I/O on the calling thread. It returns the
     * saved URI, or null when the source cannot be read, the response is not 200 or the
     * destination cannot be opened.
     */
    public static Uri downloadFile(Activity activity, String urlArg, String fileNameArg) {
        // The extension starts as the URL's own, and a parsable data URI then replaces both the
        // name and the extension.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(urlArg);
        String fileName = fileNameArg;

        DataUri parsedUri = null;
        // Parsing is tried on every input. An input that does not parse leaves parsedUri null and
        // selects the network path.
        try {
            parsedUri = DataUri.parse(urlArg, Charset.defaultCharset());
        } catch (Exception e) {
        }

        if (parsedUri != null) {
            // The data URI's filename replaces fileNameArg even when it is null, so a data URI
            // without a filename always gets a generated name.
            fileName = parsedUri.getFilename();
            fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(parsedUri.getMime());
        }

        if (fileName == null) {
            // The generated name follows the pattern file-<current millis>.<extension>.
            fileName = getDefaultFileName(fileExtension);
        }

        DownloadedFile downloadedFile = getDownloadedFileAccordinglyToApiVersion(activity, urlArg, fileName);

        // Both streams are closed on every exit, including the early null return;
        // try-with-resources skips a null resource when closing.
        try (OutputStream outputStream = downloadedFile.outputStream;
             InputStream inputStream = getInputStream(urlArg, parsedUri)) {
            // A null input means a non-200 response, and a null output means the destination could
            // not be opened.
            if (inputStream == null || outputStream == null) {return null;}
            byte[] buffer = new byte[65536];
            int bytesRead;
            // Copies in 64 KB chunks until the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException | ClassCastException e) {
            // A ClassCastException is a URL that is not https.
            return null;
        }

        return downloadedFile.uri;
    }

    /**
     * Data URIs are read from their decoded bytes in memory. Anything else is fetched over HTTPS,
     * and a non-200 response disconnects and returns null instead of throwing.
     */
    private static InputStream getInputStream(String url, DataUri parsedUri) throws IOException {
        InputStream inputStream = null;
        if (parsedUri != null) {
            inputStream = new ByteArrayInputStream(parsedUri.getData());
        } else {
            // The cast throws ClassCastException for an http URL, and downloadFile catches it.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(connection.getInputStream());
            } else {
                connection.disconnect();
            }
        }
        return inputStream;
    }

    /**
     * Raises the success notification and a toast for a file that is already saved, without
     * copying anything.
     */
    public static void notifyDownloadDone(Activity activity, Uri uri, String mimeType, String fileName) {
        // On API 28 and below, convert the file uri into a FileProvider content uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // getUriForFile throws IllegalArgumentException when the path lies outside the roots
            // the provider serves.
            File file = new File(uri.getPath());
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_IMMUTABLE keeps the intent's data and its grant flag fixed once the notification
        // holds the PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, DownloadUtil.OPEN_FROM_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = DownloadUtil.createDownloadNotificationBuilder(activity, fileName);
        builder.setProgress(0, 0, false)
                .setContentText(activity.getString(R.string.download_success_notification))
                .setContentIntent(pendingIntent);
        // Ids are drawn from 1000 to 9999, because nextInt excludes its upper bound.
        int notificationId = ThreadLocalRandom.current().nextInt(1000, 10000);
        DownloadUtil.notify(notificationId, builder, activity);
        Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_SHORT).show();
    }

    public static String getDefaultFileName(String fileExtension) {
        // For example, with extension pdf and the clock at 123456 ms this gives file-123456.pdf; a
        // null extension is concatenated as the text null.
        return "file-" + System.currentTimeMillis() + "." + fileExtension;
    }

    public static void startDownload(Activity activity, String urlArg, String fileNameArg) {
        // The executor is shut down once its one task ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            // Name, extension and MIME type are settled as in downloadFile, and the MIME type is
            // also taken from the data URI when there is one.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(urlArg);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            String fileName = fileNameArg;

            DataUri parsedUri = null;
            try {
                parsedUri = DataUri.parse(urlArg, Charset.defaultCharset());
            } catch (Exception e) {
            }

            if (parsedUri != null) {
                mimeType = parsedUri.getMime();
                fileName = parsedUri.getFilename();
                fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            if (fileName == null) {
                fileName = getDefaultFileName(fileExtension);
            }

            // The progress notification goes up before the destination is opened, so every later
            // outcome updates this same id.
            NotificationCompat.Builder builder = createDownloadNotificationBuilder(activity, fileName);
            int notificationId = ThreadLocalRandom.current().nextInt(1000, 10000);
            builder.setContentText(activity.getString(R.string.downloading_file)).setProgress(0, 0, true);
            notify(notificationId, builder, activity);

            DownloadedFile downloadedFile = getDownloadedFileAccordinglyToApiVersion(activity, urlArg, fileName);

            // The handler runs the final notification and the toast on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            String finalMimeType = mimeType;
            // Cleared only by a non-200 response, an IOException (a destination that cannot be
            // opened included) or a URL that is not https. The main-thread step then does nothing
            // and the failure notification stays.
            boolean success = true;
            try (OutputStream outputStream = downloadedFile.outputStream) {
                if (outputStream == null) {
                    // Turning a null destination into an exception routes it to the same failure
                    // notification as a network error.
                    throw new FileNotFoundException(fileName);
                }
                InputStream inputStream;
                byte[] buffer;
                int bytesRead;
                if (parsedUri != null) {
                    // Data URIs need no connection; their decoded bytes are copied straight
                    // across.
                    inputStream = new ByteArrayInputStream(parsedUri.getData());
                    buffer = new byte[65536];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } else {
                    // An http URL fails this cast with ClassCastException and ends as a failure.
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(urlArg).openConnection();
                    int response = connection.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        inputStream = new BufferedInputStream(connection.getInputStream());
                        buffer = new byte[65536];
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } else {
                        success = false;
                        builder.setProgress(0, 0, false).setContentText(activity.getString(R.string.download_failed));
                        notify(notificationId, builder, activity);
                    }
                    connection.disconnect();
                }
            } catch (IOException | ClassCastException e) {
                success = false;
                builder.setProgress(0, 0, false).setContentText(activity.getString(R.string.download_failed));
                notify(notificationId, builder, activity);
            }

            boolean finalSuccess = success;
            handler.post(() -> {
                if (!finalSuccess) { return;}

                Uri uri = downloadedFile.uri;
                // On API 28 and below, convert the file uri into a FileProvider content uri
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    File file = new File(downloadedFile.uri.getPath());
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type settled at the start tells the receiving app what kind of file it
                // is opening.
                intent.setDataAndType(uri, finalMimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, DownloadUtil.OPEN_FROM_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
                builder.setProgress(0, 0, false)
                        .setContentText(activity.getString(R.string.download_success_notification))
                        .setContentIntent(pendingIntent);
                // Reusing notificationId replaces the progress notification with the success one.
                DownloadUtil.notify(notificationId, builder, activity);
                Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_SHORT).show();
            });
        });
        executor.shutdown();
    }

    /**
     * Pairs a destination URI with its stream, which may be null. Whoever reads the stream closes
     * it, and the URI is used only after a successful copy.
     */
    static class DownloadedFile {
        Uri uri;
        OutputStream outputStream;

        DownloadedFile(Uri uri, OutputStream outputStream) {
            this.uri = uri;
            this.outputStream = outputStream;
        }
    }

}
