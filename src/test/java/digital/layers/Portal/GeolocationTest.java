/*
 * Exercises location sharing started and stopped from the portal bridge. startGeolocation
 * validates interval and duration, asks for fine location when it is not granted, and starts
 * LayersGeolocationForegroundService. Each location the service receives becomes a PUT to a
 * MockWebServer on port 8099, carrying the stored session. Robolectric does not run started
 * services, so service() builds one from the recorded intent. Locations are fed through the shadow
 * LocationManager, and time moves by idling the main looper.
 */
package digital.layers.Portal;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import digital.layers.Portal.Capacitor.LayersGeolocationForegroundService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Location sharing from the portal bridge, with the API served on port 8099. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private final MockWebServer api = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        ((QueueDispatcher) api.getDispatcher()).setFailFast(new MockResponse());
        // 8099 matches the app's configured API_URL, so the service's requests reach this server.
        api.start(8099);
        // The stored token and community that every PUT must carry as headers.
        new LayersAuthService(app).setSession("token-1", "community-9");
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    private PortalActivity portal() {
        return PortalHost.launch(PortalHost.intent("https://portal.example.com/")).get();
    }

    /**
     * Sends through the bridge and waits for the response matching that call's id.
     */
    private JSObject send(PortalActivity portal, String method, Object payload) {
        return PortalHost.awaitResponse(PortalHost.send(portal, method, payload));
    }

    /** Runs the service the bridge started, as Android does. */
    private ServiceController<LayersGeolocationForegroundService> service() {
        // The intent Robolectric recorded when the app started the service; null if none was
        // started.
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; later starts on the same controller use ids 2 and 3.
        return Robolectric.buildService(LayersGeolocationForegroundService.class, started).create().startCommand(0, 1);
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Idling delivers the simulated fix to listeners waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 10 s for the next request, then checks its method and path, bearer token,
     * community header and exact JSON body.
     */
    private void assertPut(String location) throws Exception {
        RecordedRequest put = api.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT /v1/geolocation/set-current-location", put.getMethod() + " " + put.getPath());
        assertEquals("Bearer token-1", put.getHeader("authorization"));
        assertEquals("community-9", put.getHeader("community-id"));
        assertEquals(location, put.getBody().readUtf8());
    }

    @Test
    public void sharesEachLocationUntilStopGeolocation() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        PortalActivity portal = portal();
        // 5000 ms is the smallest interval accepted.
        assertTrue(send(portal, "startGeolocation", new JSObject().put("interval", 5000)).getBool("success"));
        var service = service();
        // The service runs in the foreground on the geolocation channel, with a stop action first.
        var notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("geolocation", notification.getChannelId());
        assertEquals("Parar de compartilhar", notification.actions[0].title.toString());

        locate(-23.55, -46.63);
        assertPut("{\"latitude\":-23.55,\"longitude\":-46.63}");
        // Time moves one full interval, 5 s, before the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        locate(-22.9, -43.2);
        assertPut("{\"latitude\":-22.9,\"longitude\":-43.2}");

        // stopGeolocation stops the service. Destroying it must leave no GPS request behind.
        assertTrue(send(portal, "stopGeolocation", null).getBool("success"));
        assertEquals(LayersGeolocationForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(locations).getLocationRequests(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void durationEndsSharing() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        PortalActivity portal = portal();
        send(portal, "startGeolocation", new JSObject().put("duration", 5000));
        var service = service();
        locate(-23.55, -46.63);
        assertPut("{\"latitude\":-23.55,\"longitude\":-46.63}");

        // The notification's stop action; 3 s later the page starts again, with no community stored.
        var stop = shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent;
        // Delivering the stop action's saved intent makes the service stop itself.
        service.withIntent(shadowOf(stop).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With the community cleared, the next PUT sends an empty community-id header.
        new LayersAuthService(app).setCommunity(null);
        send(portal, "startGeolocation", new JSObject().put("duration", 5000));
        // The new start goes to the same service instance, with start id 3.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // 3 s after the restart is still inside the 5 s duration, so this fix is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        locate(-22.9, -43.2);
        assertEquals("", api.takeRequest(10, TimeUnit.SECONDS).getHeader("community-id"));

        // 2 more seconds makes 5 s since the restart. The duration has run out, so updates end and
        // the service leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(locations).getLocationRequests(GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // A sticky restart brings no intent, and ends.
        LayersGeolocationForegroundService restarted = Robolectric.setupService(LayersGeolocationForegroundService.class);
        // A null intent is what a sticky restart delivers.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void locationPermissionIsAskedAndOnlyAGrantStartsSharing() {
        PortalActivity portal = portal();
        String[] fine = {ACCESS_FINE_LOCATION};
        // Denied first, then granted. Each round asks with request code 100, and no service starts
        // until the grant arrives.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertTrue(send(portal, "startGeolocation", new JSObject()).getBool("success"));
            assertEquals(100, shadowOf(portal).getLastRequestedPermission().requestCode);
            assertNull(shadowOf(app).getNextStartedService());
            // The grant is recorded before the result is delivered, so the app's own permission
            // check agrees with it.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
            portal.onRequestPermissionsResult(100, fine, new int[] {result});
        }
        assertEquals(LayersGeolocationForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startGeolocationChecksIntervalAndDuration() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        PortalActivity portal = portal();
        // Each row holds a key, a value and the expected message. Non-numbers and values one past
        // either bound are refused.
        Object[][] rejected = {
            {"interval", "cinco", "Parameter \"interval\" has to be a number."},
            {"interval", 4999, "Invalid \"interval\", has to be between 5000 and 60000."},
            {"interval", 60001, "Invalid \"interval\", has to be between 5000 and 60000."},
            {"duration", true, "Parameter \"duration\" has to be a number."},
            {"duration", 4999, "Invalid \"duration\", has to be between 5000 and 3600000."},
            {"duration", 3600001, "Invalid \"duration\", has to be between 5000 and 3600000."},
        };
        for (Object[] c : rejected) {
            JSObject options = new JSObject().put((String) c[0], c[1]);
            // The rejection text comes back in payload, and no service is started.
            assertEquals(c[2], send(portal, "startGeolocation", options).getString("payload"));
            assertNull(shadowOf(app).getNextStartedService());
        }
        // With no options, the defaults apply: interval 5000 and duration 900000 ms, which is 15
        // minutes.
        send(portal, "startGeolocation", new JSObject());
        Intent defaults = shadowOf(app).getNextStartedService();
        assertEquals(5000, defaults.getIntExtra("interval", 0));
        assertEquals(900000, defaults.getIntExtra("duration", 0));
        // Both ends of each range are accepted: interval 5000 and 60000, duration 5000 and
        // 3600000.
        for (int[] bounds : new int[][] {{5000, 5000}, {60000, 3600000}}) {
            send(portal, "startGeolocation", new JSObject().put("interval", bounds[0]).put("duration", bounds[1]));
            assertEquals(bounds[1], shadowOf(app).getNextStartedService().getIntExtra("duration", 0));
        }
    }
}
