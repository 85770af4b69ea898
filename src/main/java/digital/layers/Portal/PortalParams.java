/*
 * Holds the settings for one portal, built from Intent extras by fromIntent, plus per-portal
 * string preferences. fromIntent fills in defaults so that features and origins are non-null
 * afterwards. It also derives feature flags from missing fields and from the portal's host, and
 * puts that host first among the trusted origins. Preferences live in one shared file, with each
 * key prefixed by the portal alias so that portals do not collide.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

public class PortalParams {
  private static final String PREF_PORTAL = "PortalParams";

  public String alias;

  public String title;
  public String appId;
  public String appName;
  public String communityId;
  public String description;
  public String location;
  public String baseLocation;
  public String icon;
  public String session;
  public String userId;
  public String accountId;
  public String accountToken;
  public String action;
  public ArrayList<String> features;
  public ArrayList<String> preferredLanguages;
  public String preferredTimezone;
  public ArrayList<String> origins;
  public int themeColor;

  /**
   * Wildcard suffix patterns for domainMatches; a location host under any of them turns on the
   * webarchive feature.
   */
  private static final ArrayList<String> TrustedWebArchiveOrigins = new ArrayList<String>() {
    {
      add("*.portals.layers.digital");
      add("*.portals.dev.layers.digital");
      add("*.portals.staging.layers.digital");
    }
  };

  private SharedPreferences preferences;
  private final Context mContext;

  /**
   * Leaves features and origins null, so hasFeature and isTrustedDomain need an instance built by
   * fromIntent.
   */
  PortalParams(Context context) {
    this.mContext = context;
  }

  public static PortalParams fromIntent(Intent intent, Context context) {
    PortalParams p = new PortalParams(context);

    p.alias = intent.getStringExtra("alias");

    p.title = intent.getStringExtra("title");
    p.appId = intent.getStringExtra("appId");
    p.appName = intent.getStringExtra("appName");
    p.communityId = intent.getStringExtra("communityId");
    p.description = intent.getStringExtra("description");
    p.location = intent.getStringExtra("location");
    p.baseLocation = intent.getStringExtra("baseLocation");
    p.icon = intent.getStringExtra("icon");
    p.session = intent.getStringExtra("session");
    p.userId = intent.getStringExtra("userId");
    p.accountId = intent.getStringExtra("accountId");
    p.accountToken = intent.getStringExtra("accountToken");
    p.features = intent.getStringArrayListExtra("features");
    p.preferredLanguages = intent.getStringArrayListExtra("preferredLanguages");
    p.preferredTimezone = intent.getStringExtra("preferredTimezone");

    if (p.baseLocation == null) {
      p.baseLocation = p.location;
    }

    if (p.features == null) {
      p.features = new ArrayList<>();
    }

    // A missing icon or title asks for it to be synced; the flag is added only if the intent does
    // not already list it.
    if (p.icon == null && !p.hasFeature("sync-icon")) {
      p.features.add("sync-icon");
    }

    if (p.title == null && !p.hasFeature("sync-title")) {
      p.features.add("sync-title");
    }

    p.origins = intent.getStringArrayListExtra("origins");

    if (p.origins == null) {
      p.origins = new ArrayList<>();
    }

    try {
      URL location = new URL(p.location);

      p.origins.add(0, location.getHost());

      if (PortalUtil.domainMatches(location.getHost(), TrustedWebArchiveOrigins)) {
        p.features.add("webarchive");
      }
    } catch (Exception exception) {
    }

    return p;
  }

  public boolean hasFeature(String feature) {
    return features.contains(feature);
  }

  /**
   * The location host matches only exactly, while origins from the intent may use a leading *
   * wildcard.
   */
  public boolean isTrustedDomain(String domain) {
    return PortalUtil.domainMatches(domain, this.origins);
  }

  private SharedPreferences getSharedPreferences() {
    if (this.preferences == null) {
      this.preferences = this.mContext.getSharedPreferences(PREF_PORTAL, Context.MODE_PRIVATE);
    }

    return this.preferences;
  }

  public String getPreference(String key) {
    SharedPreferences shared = getSharedPreferences();

    // Keys are stored as alias + "/" + key, so alias news and key x give news/x; a null alias
    // gives the prefix null/.
    return shared.getString(this.alias + "/" + key, null);
  }

  public boolean getPreferenceBool(String key) {
    SharedPreferences shared = getSharedPreferences();

    // True whenever any string is stored under the key, whatever its text, so a stored "false"
    // also reads as true.
    return null != shared.getString(this.alias + "/" + key, null);
  }

  public void setPreference(String key, String value) {
    SharedPreferences shared = getSharedPreferences();

    String current = this.getPreference(key);

    if(Objects.equals(current, value)) {
      return;
    }

    // Passing null removes the key, after which getPreferenceBool returns false.
    shared.edit().putString(this.alias + "/" + key, value).commit();
  }

}
