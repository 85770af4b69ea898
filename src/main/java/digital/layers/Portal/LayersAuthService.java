/*
 * Keeps the signed-in token and community in the private "layers" shared preferences and reports
 * each change to registered listeners as a JSObject. Every write goes through setPreference, which
 * skips unchanged values, commits synchronously and then fires a generic event and a key-specific
 * event. setSession adds a third event carrying both values read back, and authenticate only opens
 * a Custom Tab.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LayersAuthService {

  static final String KEY_TOKEN = "token";

  static final String KEY_COMMUNITY = "community";

  static final String KEY_SESSION = "session";

  static final String PREF_LAYERS = "layers";

  private final Context context;
  private final SharedPreferences preferences;

  /**
   * Listeners are called in registration order for every event, and none are ever removed.
   */
  private final List<Listener> listeners = new ArrayList<>();

  public LayersAuthService(Context context) {
    this.context = context;
    this.preferences = context.getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE);
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  private void notifyListeners(String key, JSObject data) {
    for (Listener listener : listeners) {
      listener.notify(key, data);
    }
  }

  public void authenticate(Uri url) {
    new CustomTabsIntent.Builder().build().launchUrl(this.context, url);
  }

  private SharedPreferences getPreferences() {
    return preferences;
  }

  private String getPreference(String key) {
    return getPreferences().getString(key, null);
  }

  /**
   * A null value makes putString drop the key, so the getter returns null again. Nothing fires
   * when the stored value already equals the new one, including null over a missing key.
   */
  private void setPreference(String key, String value) {
    SharedPreferences preferences = getPreferences();
    String current = getPreference(key);

    if (Objects.equals(current, value)) return;

    preferences.edit().putString(key, value).commit();

    JSObject data = new JSObject();

    data.put("key", key);
    data.put("value", value);

    notifyListeners("updated:preference", data);
    notifyListeners("updated:preference:" + key, data);
  }

  public void setCommunity(String community) {
    setPreference(KEY_COMMUNITY, community);
  }

  public String getCommunity() {
    return getPreference(KEY_COMMUNITY);
  }

  public void setToken(String token) {
    setPreference(KEY_TOKEN, token);
    // Clearing the token also clears the community, which fires its own pair of events.
    if (token == null) setCommunity(null);
  }

  public String getToken() {
    return getPreference(KEY_TOKEN);
  }

  /**
   * Order matters: setSession(null, "c") first has setToken(null) wipe the community, then stores
   * "c", so the session event reports token null with community "c".
   */
  public void setSession(String token, String community) {
    setToken(token);
    setCommunity(community);

    JSObject data = new JSObject();

    data.put("token", getToken());
    data.put("community", getCommunity());

    notifyListeners("updated:preference:session", data);
  }


  public interface Listener {
    void notify(String key, JSObject data);
  }

}
