/*
 * Process-wide singleton over the private "layers" preferences file, the same file
 * LayersAuthService uses, offering typed boolean and float reads and writes. init must be called
 * with a context before the first getPreferences call, since m_context is null until then. After
 * that call the file handle is cached and reused.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public class PreferencesManager {
  private final String PREF_LAYERS = "layers";

  private Context m_context;
  private SharedPreferences m_preferences = null;

  private static final PreferencesManager instance = new PreferencesManager();

  private PreferencesManager() {
  }

  public static void init(Context context) {
    instance.m_context = context;
  }


  public SharedPreferences getPreferences() {
    if (this.m_preferences == null) {
      this.m_preferences = this.m_context.getSharedPreferences(PREF_LAYERS, Context.MODE_PRIVATE);
    }

    return this.m_preferences;
  }

  /**
   * getBoolean throws ClassCastException if the key holds another type, such as a string written
   * to the shared file.
   */
  public Boolean getPreference(String key, Boolean defaultValue){
    SharedPreferences shared = getPreferences();
    return shared.getBoolean(key, defaultValue);
  }

  /**
   * getFloat throws the same way when the key holds a non-float value.
   */
  public Float getPreference(String key, Float defaultValue){
    SharedPreferences shared = getPreferences();
    return shared.getFloat(key, defaultValue);
  }

  public void setPreference(String key, Boolean value) {
    SharedPreferences shared = getPreferences();

    // Only an equal value already stored is skipped, so false under a missing key is written.
    Boolean current = this.getPreference(key, false);

    if(shared.contains(key) && Objects.equals(current, value)) {
      return;
    }

    shared.edit().putBoolean(key, value).commit();
  }

  public void setPreference(String key, Float value) {
    SharedPreferences shared = getPreferences();

    // Same as above with 0f.
    Float current = this.getPreference(key, 0f);

    if(shared.contains(key) && Objects.equals(current, value)) {
      return;
    }

    shared.edit().putFloat(key, value).commit();
  }

public static PreferencesManager getInstance(){
    return instance;
}
}
