/*
 * Static helpers for the portal screen: domain and MIME-type matching, picking a message for a
 * permission request, creating a photo file and its camera intent, and status-bar and text-view
 * updates. looksLikeDownloadable chains guessMimeType into matchesMimeTypes against
 * allowedMimesToDownload. The list form of domainMatches applies the single-pattern form to each
 * entry. No method keeps state between calls.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class PortalUtil {

    public static final String[] allowedMimesToDownload = new String[] {
            "text/plain",
            "audio/*",
            "image/*",
            "video/*",
            "application/*"
    };

    /**
     * Each element is turned into text with toString, so numbers become their digits and nested
     * arrays or objects become JSON text.
     */
    public static ArrayList<String> toStringArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> arrayList = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++) {
            arrayList.add(jsonArray.get(i).toString());
        }

        return arrayList;
    }

    /**
     * A leading * is dropped and the rest must end the domain. For example,
     * *.portals.layers.digital keeps .portals.layers.digital, so a.portals.layers.digital matches
     * but portals.layers.digital itself does not. Without a wildcard the match must be exact and
     * case-sensitive.
     */
    public static boolean domainMatches(String domain, String considerMatch) {
        if (domain == null || considerMatch == null) {
            return false;
        }

        boolean startsWithWildcard = considerMatch.startsWith("*");

        if (startsWithWildcard) {
            considerMatch = considerMatch.substring(1);
        }

        if (startsWithWildcard && domain.endsWith(considerMatch)) {
            return true;
        }

        if (!startsWithWildcard && domain.equals(considerMatch)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true on the first pattern that matches; an empty list gives false.
     */
    public static boolean domainMatches(String domain, ArrayList<String> considerMatches) {
        if (domain == null) {
            return false;
        }

        for (String considerMatch : considerMatches) {
            if (domainMatches(domain, considerMatch)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The type comes only from the extension in the URL, not from any server response, so a URL
     * without a known extension yields null.
     */
    public static String guessMimeType(String url) {
        String type = MimeTypeMap.getFileExtensionFromUrl(url);

        if(null == type) {
            return null;
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
    }

    /**
     * createTempFile puts generated characters between the Photo_ timestamp prefix and .jpg, so
     * two photos in the same second still get separate files. mkdirs makes sure the app's pictures
     * directory exists first.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Photo_" + timeStamp;
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
    }

    /**
     * Each channel is scaled to 0..1, weighted 0.299/0.587/0.114 and multiplied by alpha. Opaque
     * white gives sqrt(1) = 1 and counts as light, opaque black gives 0, and mid grey 0x80 gives
     * about 0.502, just above 0.5. Any fully transparent color reads as dark.
     */
    public static boolean isLight(int color) {
        float alpha = Color.alpha(color) / 255f;
        float red = Color.red(color) / 255f;
        float green = Color.green(color) / 255f;
        float blue = Color.blue(color) / 255f;

        double unreduced = Math.sqrt(red * red * alpha * 0.299 + green * green * alpha * 0.587 + blue * blue * alpha * 0.114);

        return unreduced > 0.5;
    }

    /**
     * A light bar color turns on dark status-bar icons and a dark one turns them off; only that
     * flag changes, and the other system UI flags are kept.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        boolean light = isLight(color);

        View decorView = activity.getWindow().getDecorView();

        int ui = decorView.getSystemUiVisibility();

        if (light) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(ui);

        activity.getWindow().setStatusBarColor(color);
    }

    public static boolean matchesMimeTypes(String mimeType, String[] mimeTypes, boolean emptyMatchesAccept) {
        if (mimeType == null || mimeTypes.length == 0) {
            return emptyMatchesAccept;
        }

        if (mimeTypes.length == 1 && mimeTypes[0].equals("")) {
            return emptyMatchesAccept;
        }

        if (Objects.equals(mimeType, "*/*")) {
            return true;
        }

        String wildcard = mimeType.split("/")[0] + "/*";

        for (String allow : mimeTypes) {
            if (Objects.equals(mimeType, allow)) {
                return true;
            }

            if (Objects.equals(wildcard, allow)) {
                return true;
            }

            if (emptyMatchesAccept && Objects.equals(allow, "")) {
                return true;
            }

            if (Objects.equals(allow, "*/*")) {
                return true;
            }
        }

        return false;
    }

    public static boolean matchesMimeTypes(String mimeType, String[] mimeTypes) {
        return matchesMimeTypes(mimeType, mimeTypes, false);
    }

    /**
     * The file URI is built for the authority packageName + ".fileprovider", so a FileProvider
     * must be declared under that authority or getUriForFile throws. On Lollipop and older the URI
     * is also put in clip data with read and write grants, so the camera app can write the photo.
     */
    public static Intent createTakePhotoIntent(Context context, File image) throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri imageUri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            image
        );

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", imageUri));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        return intent;
    }

    /**
     * A null guess, as for a URL without an extension, is not downloadable, because the
     * two-argument form passes false as the fallback.
     */
    public static boolean looksLikeDownloadable(String url) {
        String mimeType = guessMimeType(url);

        return matchesMimeTypes(mimeType, allowedMimesToDownload);
    }

    /**
     * Whitespace-only text counts as empty: the view is hidden and cleared, and the return value
     * tells whether it is shown.
     */
    public static boolean setTextOrHide(Activity activity, int resId, String text) {
        TextView view = activity.findViewById(resId);

        if (null == text || text.trim().equals("")) {
            view.setVisibility(View.GONE);
            view.setText("");
            return false;
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
            return true;
        }
    }

    /**
     * Returns a string resource id chosen by which capture resources are requested, or 0 when
     * neither audio nor video is among them.
     */
    public static int getNicePermissionPhrase(String[] resources) {
        boolean containsAudio = false;
        boolean containsVideo = false;

        for (String resource : resources) {
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                containsVideo = true;
            }

            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                containsAudio = true;
            }
        }

        if (containsAudio && containsVideo) {
            return R.string.permission_audio_and_video;
        }

        if (containsAudio) {
            return R.string.permission_audio;
        }

        if (containsVideo) {
            return R.string.permission_video;
        }

        return 0;
    }

}
