/*
 * Opens a portal in PortalActivity for the web layer and resolves the web call with the portal's
 * result. open copies the call's options into intent extras, saves the call and starts the
 * activity with REQUEST_OPEN_PORTAL. Later, handleOnActivityResult answers the saved call with any
 * payload and goToPath returned, then frees it. Only one portal may be pending: an open while a
 * call is saved is rejected with details of both calls.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalUtil;

import java.util.ArrayList;

/**
 * Registering the request code lets Capacitor route activity results for it back to this plugin.
 */
@NativePlugin(
        requestCodes = { LayersPortal.REQUEST_OPEN_PORTAL }
)
public class LayersPortal extends Plugin {

    public static final int REQUEST_OPEN_PORTAL = 32323;

    // Collects title, communityId and location, the fields used to tell two portal requests apart
    // in the rejection details.
    private JSObject defineCallErrorObject(PluginCall call) {
        JSObject callErrorObject = new JSObject();

        String title = call.getString("title");
        callErrorObject.put("portalTitle", title);

        String community = call.getString("communityId");
        callErrorObject.put("portalCommunity", community);

        String location = call.getString("location");
        callErrorObject.put("portalLocation", location);

        return callErrorObject;
    }

    private JSObject definePortalError(PluginCall previousCall, PluginCall currentCall) {
        JSObject errorObject = new JSObject();

        JSObject previousCallErrorObject = defineCallErrorObject(previousCall);
        JSObject currentCallObject = defineCallErrorObject(currentCall);

        errorObject.put("previousCall", previousCallErrorObject);
        errorObject.put("currentCall", currentCallObject);

        return errorObject;
    }

    @PluginMethod
    public void open(PluginCall call) {
        PluginCall openPortalCall = getSavedCall();
        if (openPortalCall != null) {
            JSObject errorObject = definePortalError(openPortalCall, call);

            // The details are the JSON text {"previousCall":{...},"currentCall":{...}}; the first
            // call stays saved and pending.
            call.reject("Cannot open two portals at the same time", errorObject.toString());
            return;
        }

        Intent intent = new Intent(getContext(), PortalActivity.class);
        // Options that are missing are stored as null string extras, so PortalActivity receives
        // each of these keys either way.
        intent.putExtra("id", call.getString("id"));
        intent.putExtra("alias", call.getString("alias"));
        intent.putExtra("title", call.getString("title"));
        intent.putExtra("appId", call.getString("appId"));
        intent.putExtra("appName", call.getString("appName"));
        intent.putExtra("communityId", call.getString("communityId"));
        intent.putExtra("description", call.getString("description"));
        intent.putExtra("session", call.getString("session"));
        intent.putExtra("userId", call.getString("userId"));
        intent.putExtra("accountId", call.getString("accountId"));
        intent.putExtra("accountToken", call.getString("accountToken"));
        intent.putExtra("preferredTimezone", call.getString("preferredTimezone"));

        // A list that cannot be converted to strings rejects the call before anything is saved or
        // started; if the option is absent, an empty list is stored.
        if (call.hasOption("preferredLanguages")) {
            try {
                ArrayList<String> preferredLanguages = PortalUtil.toStringArrayList(call.getArray("preferredLanguages"));
                intent.putStringArrayListExtra("preferredLanguages", preferredLanguages);
            } catch (Exception error) {
                call.reject("preferredLanguages is invalid: " + error);
                return;
            }
        } else {
            intent.putExtra("preferredLanguages", new ArrayList<>());
        }

        if (call.hasOption("features")) {
            try {
                ArrayList<String> features = PortalUtil.toStringArrayList(call.getArray("features"));
                intent.putStringArrayListExtra("features", features);
            } catch (Exception error) {
                call.reject("features is invalid: " + error);
                return;
            }
        } else {
            intent.putExtra("features", new ArrayList<>());
        }

        // Unlike the two lists above, an absent origins option leaves the extra out entirely;
        // baseLocation follows the same rule.
        if (call.hasOption("origins")) {
            try {
                ArrayList<String> origins = PortalUtil.toStringArrayList(call.getArray("origins"));
                intent.putStringArrayListExtra("origins", origins);
            } catch (Exception error) {
                call.reject("origins is invalid: " + error);
                return;
            }
        }

        intent.putExtra("location", call.getString("location"));

        if (call.hasOption("baseLocation")) {
            intent.putExtra("baseLocation", call.getString("baseLocation"));
        }

        intent.putExtra("icon", call.getString("icon"));

        try {
            // The call is saved before starting so the result handler can find it. If starting
            // throws an Error, the call is rejected and freed so a later open is not blocked.
            saveCall(call);
            startActivityForResult(call, intent, REQUEST_OPEN_PORTAL);
        } catch (Error error) {
            call.reject("Failed to open portal: " + error);
            freeSavedCall();
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        PluginCall savedCall = getSavedCall();

        // With no saved call there is no pending open, so a stray result is ignored.
        if (savedCall == null) {
            return;
        }

        if (requestCode == REQUEST_OPEN_PORTAL) {
            JSObject ret = new JSObject();

            // resultCode is not checked, and a null data intent still resolves with an empty
            // object, so a portal that closes without a result also succeeds.
            if (data != null) {
                if (data.hasExtra(PortalActivity.RESULT_PAYLOAD)) {
                    String payload = data.getStringExtra(PortalActivity.RESULT_PAYLOAD);
                    ret.put("payload", payload);
                }
                if (data.hasExtra(PortalActivity.RESULT_GO_TO_PATH)) {
                    String goToPath = data.getStringExtra(PortalActivity.RESULT_GO_TO_PATH);
                    ret.put("goToPath", goToPath);
                }
            }

            savedCall.success(ret);
            // Freeing the saved call lets the next open proceed.
            freeSavedCall();
        }
    }
}
