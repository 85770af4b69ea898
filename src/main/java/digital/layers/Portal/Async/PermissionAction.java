/*
 * Asks the user for Android runtime permissions, mainly camera and microphone mapped from WebView
 * resource requests, and settles with the list of granted permissions. buildDialog wraps the
 * request in a DialogAction whose resolve calls askPermissions and whose reject rejects this call.
 * askPermissions asks the system only for permissions still missing and stores this instance as
 * the static activeCall so onRequestPermissionsResult can settle it; the finish handler clears
 * that slot.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import digital.layers.Portal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionAction extends Promise implements Promise.FinishHandler {
    private static PermissionAction activeCall;
    private final Activity mCtx;
    private final List<String> mPermissions;
    public static final int REQUEST_CODE = 31;

    public PermissionAction(Activity ctx, List<String> permissions) {
        mCtx = ctx;
        mPermissions = permissions;
        this.addFinishHandler(this);
    }

    public PermissionAction(Activity ctx, String permission) {
        this(ctx, Collections.singletonList(permission));
    }

    /**
     * The icon picks camera over microphone when both are requested, while the title phrase covers
     * audio, video or both.
     */
    public DialogAction buildDialog() {
        return (DialogAction) new DialogAction()
                .setMessage(mCtx.getTitle() + " quer permissão para:")
                .setType(DialogAction.Type.PermissionRequest)
                .setIcon(PermissionAction.getIconForPermissions(mPermissions))
                .setTitle(mCtx.getString(PermissionAction.getPhraseForPermissions(mPermissions)))
                .setNegativeAction(mCtx.getString(R.string.deny))
                .setPositiveAction(mCtx.getString(R.string.allow))
                .addRejectHandler((sender, error) -> this.reject(error))
                .addResolveHandler((sender, result) -> this.askPermissions());
    }

    @Override
    public void onFinish(Promise sender, boolean isResolved, Object result) {
        if (activeCall == this) {
            activeCall = null;
        }
    }

    /**
     * The grant arrays cover only the permissions asked in this round. Example: request CAMERA and
     * RECORD_AUDIO with CAMERA already granted; only RECORD_AUDIO is asked, the user denies it,
     * the second loop adds CAMERA, and the call resolves with [CAMERA]. It rejects only when
     * nothing is granted at all.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (activeCall == null) {
            return;
        }

        List<String> granted = new ArrayList<>();

        // permissions and grantResults are parallel arrays.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }

        // The request's permissions granted before this round count too.
        for (String p : activeCall.mPermissions) {
            if (!granted.contains(p)
                    && ContextCompat.checkSelfPermission(activeCall.mCtx, p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            }
        }

        if (granted.size() == 0) {
            activeCall.reject(new Exception("refused all permissions"));
        } else {
            activeCall.resolve(granted);
        }
    }

    /**
     * Unknown resources are dropped, so the result may be empty; permissionToWebViewResources maps
     * the same two pairs back.
     */
    public static List<String> webViewResourceToPermissions(List<String> resources) {
        List<String> permissions = new ArrayList<>();

        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return permissions;
    }

    public static List<String> permissionToWebViewResources(List<String> permissions) {
        List<String> resources = new ArrayList<>();

        if (permissions.contains(Manifest.permission.CAMERA)) {
            resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        }

        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        }

        return resources;
    }

    public static int getPhraseForPermissions(List<String> permissions) {
        boolean hasAudio = permissions.contains(Manifest.permission.RECORD_AUDIO);
        boolean hasCamera = permissions.contains(Manifest.permission.CAMERA);
        if (hasAudio && hasCamera) {
            return R.string.permission_audio_and_video;
        } else if (hasCamera) {
            return R.string.permission_video;
        } else if (hasAudio) {
            return R.string.permission_audio;
        }
        // 0 means neither camera nor microphone is in the list.
        return 0;
    }

    public static int getIconForPermissions(List<String> permissions) {
        boolean hasAudio = permissions.contains(Manifest.permission.RECORD_AUDIO);
        boolean hasCamera = permissions.contains(Manifest.permission.CAMERA);
        if (hasCamera) {
            return R.drawable.ic_camera;
        } else if (hasAudio) {
            return R.drawable.ic_microphone;
        }
        return 0;
    }

    private PermissionAction askPermissions() {
        // An earlier request still waiting on the system is rejected, and its finish handler
        // clears the slot before this one may take it.
        if (activeCall != null) {
            activeCall.reject(new Exception("canceled by new request"));
        }

        List<String> needAsk = new ArrayList<>();

        for (String p : mPermissions) {
            if (ContextCompat.checkSelfPermission(mCtx, p) != PackageManager.PERMISSION_GRANTED) {
                needAsk.add(p);
            }
        }

        // When everything is already granted it resolves with the full list at once and never
        // becomes activeCall.
        if (needAsk.size() == 0) {
            this.resolve(mPermissions);

            return this;
        }

        String[] permissionsArr = needAsk.toArray(new String[needAsk.size()]);
        // Set just before the system request so the static callback settles this instance.
        activeCall = this;

        ActivityCompat.requestPermissions(mCtx, permissionsArr, REQUEST_CODE);

        return this;
    }
}
