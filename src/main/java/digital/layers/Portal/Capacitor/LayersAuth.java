/*
 * Connects the web layer to LayersAuthService, whose token and community the plugin methods read
 * and change. Sign-in has two steps. First, authenticate hands a URL to the service. Later,
 * handleOnNewIntent sets the session from a deep link whose scheme and host match AUTH_SCHEMA and
 * AUTH_HOST. The service is created lazily and shared by all methods, and its events are forwarded
 * to the web listeners.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.LayersAuthService;

import org.json.JSONObject;

@NativePlugin
public class LayersAuth extends Plugin {
    static final String AUTH_SCHEMA = "layers";
    static final String AUTH_HOST = "auth";

    private LayersAuthService service;

    /**
     * The service and its listener are set up only once and reused afterwards, so each service
     * event reaches the web listeners a single time.
     */
    private LayersAuthService getService() {
        if (service == null) {
            service = new LayersAuthService(getContext());

            service.addListener((eventName, data) -> notifyListeners(eventName, data));
        }

        return service;
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        LayersAuthService auth = getService();

        String token = auth.getToken();
        // A stored token means a session already exists, so a new authentication is refused until
        // logout clears it.
        if (token != null) {
            call.error("logout before authenticating");
            return;
        }

        String url = call.getString("url");
        if (url == null) {
            call.error("error:missing_url");
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            call.error("error:invalid_url");
            return;
        }

        // Success here only means auth.authenticate returned without throwing; the session itself
        // arrives later through handleOnNewIntent.
        try {
            auth.authenticate(uri);
            call.success();
        } catch (Exception e) {
            call.error("error:failed_to_authenticate: " + e);
        }
    }

    @Override
    protected void handleOnNewIntent(Intent data) {
        LayersAuthService auth = getService();

        // Intents without data, or with another scheme or host, are ignored, so unrelated deep
        // links change nothing.
        Uri authData = data.getData();
        if (authData == null) return;
        if (!AUTH_SCHEMA.equals(authData.getScheme())) return;
        if (!AUTH_HOST.equals(authData.getHost())) return;

        // get query params
        String token = authData.getQueryParameter("token");
        String community = authData.getQueryParameter("community");
        // A missing community is accepted and stored as null, but a link without a token leaves
        // the session untouched.
        if (token == null) return;

        auth.setSession(token, community);
    }

    @PluginMethod
    public void getCommunity(PluginCall call) {
        LayersAuthService auth = getService();

        String community = auth.getCommunity();
        JSObject ret = new JSObject();
        ret.put("community", community);
        call.resolve(ret);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        LayersAuthService auth = getService();

        String token = auth.getToken();
        JSObject ret = new JSObject();
        ret.put("token", token);
        call.resolve(ret);
    }

    @PluginMethod
    public void getFirstOpenLocation(PluginCall call) {
        // Android always returns null
        JSObject ret = new JSObject();
        // JSONObject.NULL keeps the key present with a JSON null value instead of omitting it.
        ret.put("firstOpenLocation", JSONObject.NULL);
        call.resolve(ret);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        LayersAuthService auth = getService();

        // clearing the session logs out
        auth.setSession(null, null);
        call.success();
    }

    @PluginMethod
    public void setCurrentCommunity(PluginCall call) {
        LayersAuthService auth = getService();

        String community = call.getString("community");
        if (community == null) {
            call.error("error:missing_community");
            return;
        }

        auth.setCommunity(community);
        call.success();
    }

    @PluginMethod
    public void setCurrentToken(PluginCall call) {
        LayersAuthService auth = getService();

        String token = call.getString("token");
        if (token == null) {
            call.error("error:missing_token");
            return;
        }

        auth.setToken(token);
        call.success();
    }
}
