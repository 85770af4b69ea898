/*
 * Opens a media or file picker for a WebView file chooser request and settles with the picked
 * Uris. checkAndRun makes this instance the static activeCall, asks for storage and camera
 * permissions if needed, and then startPicker launches the intent from buildIntent with
 * REQUEST_CODE. The static onRequestPermissionsResult and onActivityResult route results back
 * through activeCall, and the finish handler clears it once the call settles, so one picker
 * request is live at a time.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import digital.layers.Portal.PortalUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaChooserAction extends Promise implements Promise.FinishHandler {
    /**
     * The only request the static callbacks forward to; a newer checkAndRun rejects it and takes
     * its place.
     */
    private static MediaChooserAction activeCall;
    private final Activity mCtx;
    private final FileChooserParams mFileChooserParams;
    /**
     * Content Uri the camera app writes to; set only when a camera intent is built, and used as a
     * fallback result in onActivityResult.
     */
    private Uri mTempUri;
    public static final int REQUEST_CODE = 30;

    public MediaChooserAction(Activity ctx, FileChooserParams fileChooserParams) {
        mCtx = ctx;
        mFileChooserParams = fileChooserParams;
        this.addFinishHandler(this);
    }

    @Override
    public void onFinish(Promise sender, boolean isResolved, Object result) {
        // Clears the slot only if it still points here, so a newer request that already took it is
        // left in place.
        if (activeCall == this) {
            activeCall = null;
        }
    }

    public void startPicker() {
        try {
            Intent chooserIntent = buildIntent();

            mCtx.startActivityForResult(chooserIntent, REQUEST_CODE);
        } catch (Exception e) {
            // Failures while building or launching the intent settle the call as rejected instead
            // of leaving it pending.
            this.reject(e);
        }
    }

    /**
     * The file is not created here; only its Uri, under the authority packageName +
     * ".fileprovider", goes to the camera app, and the name is IMG_ plus a seconds-level timestamp
     * plus .jpg.
     */
    private Uri createTempImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(storageDir, imageFileName);

        String authority = mCtx.getPackageName() + ".fileprovider";

        return FileProvider.getUriForFile(mCtx, authority, imageFile);
    }

    public Intent buildIntent() {
        // Reset so a camera Uri from an earlier build is not taken as this round's result.
        mTempUri = null;

        int maxSelectable;

        if (mFileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            maxSelectable = 10;
        } else {
            maxSelectable = 1;
        }

        String[] accept = mFileChooserParams.getAcceptTypes();
        List<Intent> extraIntents = new ArrayList<>();

        // An accept list of exactly one empty string is treated as accepting any type.
        boolean acceptsAny = accept.length == 1 && accept[0].isEmpty();
        boolean acceptImage = PortalUtil.matchesMimeTypes("image/*", accept, true);
        boolean acceptVideo = PortalUtil.matchesMimeTypes("video/*", accept, true);
        boolean allowCamera  = hasPermissions(mCtx, android.Manifest.permission.CAMERA);

        // Below Android 11 exactly one intent is added: the Matisse picker for image or video
        // types, or the system file chooser when any type is accepted, neither media type matches,
        // or Matisse gives null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            Intent intent = buildMatisseIntent();
            if (acceptsAny || (!acceptImage && !acceptVideo) || intent == null) {
                intent = buildFileChooserIntent(accept);
            }
            extraIntents.add(intent);
        } else {
            if (acceptImage && allowCamera) {
                extraIntents.add(buildCameraIntent());
            }

            if (acceptImage || acceptVideo) {
                Intent chooser = buildVisualMediaRequestIntent(maxSelectable, acceptImage, acceptVideo);
                extraIntents.add(chooser);
            }

            if (acceptsAny || (!acceptImage && !acceptVideo)) {
                extraIntents.add(buildFileChooserIntent(accept));
            }
        }

        // Several intents are offered through a chooser built on an empty Intent with all of them
        // as EXTRA_INITIAL_INTENTS; a single intent is launched directly.
        if (extraIntents.size() > 1) {
            Intent mainIntent = Intent.createChooser(new Intent(), "Continuar com:");

            mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[0]));

            return mainIntent;
        }

        return extraIntents.get(0);
    }

    private Intent buildMatisseIntent() {
        int maxSelectable;

        if (mFileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            maxSelectable = 10;
        } else {
            maxSelectable = 1;
        }

        String[] accept = mFileChooserParams.getAcceptTypes();

        boolean modeVideo = PortalUtil.matchesMimeTypes("video/*", accept, true);
        boolean modeImage = PortalUtil.matchesMimeTypes("image/*", accept, true);
        boolean allowCamera  = hasPermissions(mCtx, android.Manifest.permission.CAMERA);

        Set<MimeType> mimeTypes = MimeType.ofAll();

        if (modeImage && !modeVideo) {
            mimeTypes = MimeType.ofImage();
        }

        if (modeVideo && !modeImage) {
            mimeTypes = MimeType.ofVideo();
        }

        if (!modeImage && !modeVideo) {
            return null;
        }

        String authority = mCtx.getPackageName() + ".fileprovider";

        // The chain's return value is discarded, so it runs only for the selection it configures;
        // the activity intent is built separately below.
        Matisse.from(mCtx)
                .choose(mimeTypes)
                .countable(maxSelectable > 1)
                .maxSelectable(maxSelectable)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .capture(allowCamera)
                .captureStrategy(new CaptureStrategy(true, authority))
                .imageEngine(new GlideEngine());

        return new Intent(mCtx, MatisseActivity.class);
    }

    private Intent buildFileChooserIntent(String[] accept) {
        Intent intent = mFileChooserParams.createIntent();
        intent.setType("*/*");

        if (accept.length != 1 || !accept[0].isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, accept);
        }

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mFileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

        return intent;
    }

    private Intent buildVisualMediaRequestIntent(int maxItems, boolean acceptImage, boolean acceptVideo) {
        PickVisualMediaRequest.Builder request = new PickVisualMediaRequest.Builder();

        if (acceptImage && !acceptVideo) {
            request = request.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
        } else if (acceptVideo && !acceptImage) {
            request = request.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE);
        } else {
            request = request.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
        }

        // One item uses the single-pick contract; more uses the multiple-pick contract capped at
        // maxItems, which buildIntent sets to 10.
        if (maxItems == 1) {
            ActivityResultContracts.PickVisualMedia contract = new ActivityResultContracts.PickVisualMedia();

            return contract.createIntent(mCtx, request.build());
        } else {
            ActivityResultContracts.PickMultipleVisualMedia contract = new ActivityResultContracts.PickMultipleVisualMedia(maxItems);

            return contract.createIntent(mCtx, request.build());
        }
    }

    private Intent buildCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mTempUri = createTempImageFile();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempUri);

        return intent;
    }

    /**
     * Takes no request code, so it relies on being handed only the result of the activity started
     * with REQUEST_CODE. A non-OK result, such as a cancel, resolves with null rather than
     * rejecting.
     */
    public static void onActivityResult(int resultCode, Intent data) {
        if (activeCall == null) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            activeCall.resolve(null);

            return;
        }

        Uri[] results = null;
        ClipData clipData = null;

        if (data != null) {
            clipData = data.getClipData();
        }

        // Sources are tried in order until one yields Uris: ClipData items from multi-select,
        // FileChooserParams.parseResult, the camera temp Uri, then Matisse.obtainResult.
        if (clipData != null && clipData.getItemCount() > 0) {
            results = new Uri[clipData.getItemCount()];

            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);

                results[i] = item.getUri();
            }
        }

        if (results == null) {
            results = FileChooserParams.parseResult(resultCode, data);
        }

        // Reached when the result carries no Uri, as after a capture into EXTRA_OUTPUT; the temp
        // Uri then stands for the photo.
        if (results == null && activeCall.mTempUri != null) {
            results = new Uri[]{ activeCall.mTempUri };
        }

        if (results == null) {
            List<Uri> uris = Matisse.obtainResult(data);

            results = uris.toArray(new Uri[uris.size()]);
        }

        activeCall.resolve(results);
    }

    /**
     * Starts the picker whatever the grant results are; buildIntent checks CAMERA again, so the
     * camera option appears only if granted.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (activeCall == null) {
            return;
        }

        activeCall.startPicker();
    }

    public boolean checkAndRun() {
        // Rejecting before reassigning lets the old call's finish handler find itself in
        // activeCall and clear it; the assignment then installs this one.
        if (activeCall != null) {
            activeCall.reject(new Exception("canceled by new request"));
        }

        activeCall = this;

        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        if (hasPermissions(mCtx, permissions)) {
            startPicker();
        } else {
            ActivityCompat.requestPermissions(mCtx, permissions, REQUEST_CODE);
        }

        return true;
    }

    /**
     * Returns false at the first permission not granted; a null context, null array or empty list
     * yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }
}
