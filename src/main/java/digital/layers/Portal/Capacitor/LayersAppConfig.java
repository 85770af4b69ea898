/*
 * Serves the app's configuration, stored as a JSON string resource, to two kinds of caller: the
 * web layer through the get plugin method and native classes through the static helpers. Every
 * call reads and parses the resource again, so nothing is cached between calls.
 */
package digital.layers.Portal.Capacitor;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.R;

import org.json.JSONException;

@NativePlugin
public class LayersAppConfig extends Plugin {

    @PluginMethod
    public void get(PluginCall call) throws JSONException {
        // getConfig either returns a parsed object or throws unchecked, so the call is never
        // rejected here.
        JSObject config = getConfig(getContext());
        call.resolve(config);
    }

    /**
     * Get the app config.
     * Can be used by other classes.
     * @param context application context
     * @return a JSObject with the app config
     */
    public static JSObject getConfig(Context context) {
        try{
            String layersAppConfig = context.getString(R.string.layers_app_config);
            return new JSObject(layersAppConfig);
        }catch(JSONException e){
            // A malformed config resource becomes an unchecked exception instead of a checked
            // JSONException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the API URL from the app config.
     * @return a String with the API URL
     */
    public static String getApiUrl(Context context) {
        // Each lookup parses the whole config again just to read the single API_URL key.
        JSObject config = getConfig(context);
        return config.getString("API_URL");
    }

}
