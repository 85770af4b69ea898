package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.Bridge;

import digital.layers.Portal.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app starts in its host; also the README's start command, which prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginsAndWebApp() {
        MainActivity activity = AppHost.launch().get();
        Bridge bridge = activity.getBridge();

        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("Web app loaded: " + url);
        assertEquals("http://localhost", url);
        // The page is fetched through the WebView client, with a trailing slash added to the
        // loaded URL.
        String page = AppHost.fetch(bridge.getWebView(), url + "/");
        assertTrue(page, page.contains("<main id=\"app\">"));
        assertNotNull(PreferencesManager.getInstance().getPreferences());

        for (String plugin : Arrays.asList("LayersAuth", "LayersPortal", "LayersCore", "LayersAppConfig",
                "FCM", "FirebaseAnalytics", "PushNotifications")) {
            assertNotNull(plugin + " registered", bridge.getPlugin(plugin));
            System.out.println("Plugin registered: " + plugin);
        }

        // Only the most recent permission request is examined.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.POST_NOTIFICATIONS));
    }
}
