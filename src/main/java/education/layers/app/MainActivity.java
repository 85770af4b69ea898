/*
 * Sets up the main Capacitor activity before handing off to the bridge's own creation. All of this
 * runs inside onCreate ahead of super.onCreate: it registers the native plugins, starts Sentry
 * error reporting, installs the splash screen, initialises the preferences manager, starts the
 * install-referrer lookup and asks for notification permission.
 */
package education.layers.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.fcm.FCMPlugin;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

import digital.layers.Portal.Capacitor.LayersAppConfig;
import digital.layers.Portal.Capacitor.LayersAuth;
import digital.layers.Portal.Capacitor.LayersCore;
import digital.layers.Portal.Capacitor.LayersPortal;
import digital.layers.Portal.PreferencesManager;

import io.sentry.android.core.SentryAndroid;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where BridgeActivity builds the bridge, so
    // they are known when it loads.
    this.registerPlugin(LayersAuth.class);
    this.registerPlugin(LayersPortal.class);
    this.registerPlugin(LayersCore.class);
    this.registerPlugin(FCMPlugin.class);
    this.registerPlugin(FirebaseAnalytics.class);
    this.registerPlugin(LayersAppConfig.class);

    SentryAndroid.init(this, options -> {
      options.setDsn(getString(R.string.android_sentry_dsn));
      // A traces sample rate of 0.0 sends no performance traces, while error reports still go to
      // the DSN read from string resources.
      options.setTracesSampleRate(0.0);
    });
    // installSplashScreen is called before super.onCreate, as the androidx splash screen API
    // expects.
    SplashScreen.installSplashScreen(this);
    PreferencesManager.init(getApplicationContext());
    InstallReferrerHandler installReferrerHandler = new InstallReferrerHandler(this);
    // handle() returns at once, and the referrer is stored later from the listener callback.
    installReferrerHandler.handle();
    requestPostNotificationPermission();
    super.onCreate(savedInstanceState);
  }

  private void requestPostNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The launcher is registered during onCreate, before the activity starts, as the activity
      // result API requires; the granted flag is ignored.
      ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
          isGranted -> {
            // -- (isGranted) Do Nothing --
          });

      // Only API 33 and above need the runtime POST_NOTIFICATIONS request, and the prompt appears
      // only while the permission is not granted.
      if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }
}
