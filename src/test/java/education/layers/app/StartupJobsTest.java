/*
 * Robolectric tests of two jobs the app runs when MainActivity starts. The referrer tests fake the
 * Play Store: they install its package and bind a referrer service that returns fixed referrer
 * text with chosen click and install times. They then launch the app through AppHost and read what
 * landed in the CapacitorStorage preferences. The push test registers page listeners through
 * plugin calls, drives MessagingService with one message and one new token, and checks what each
 * listener received.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.RemoteMessage;

import ltd.hayl.capacitor.plugins.pushnotifications.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Install referrer and push messages, both started with MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    private static final String PLAY = "com.android.vending";

    /** The Play Store's part: its package and a referrer service built on the library's AIDL stub. */
    private static String referrerStoredAtStart(long clickSeconds, long installSeconds) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(PLAY, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY;
        store.versionCode = 80837300;
        ServiceInfo info = new ServiceInfo();
        info.packageName = PLAY;
        info.name = service.getClassName();
        store.services = new ServiceInfo[] {info};
        // Registering the package makes the package manager report the store as installed, with
        // the service named above as one of its services.
        shadowOf(app.getPackageManager()).installPackage(store);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        // Robolectric returns this binder for any bindService call whose intent equals bind, so
        // the app's referrer client reaches this in-process object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=escola&utm_medium=qr");
                details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                details.putLong("install_begin_timestamp_seconds", installSeconds);
                return details;
            }
        });
        // Cleared before each launch so the value read afterwards comes only from this launch;
        // oldOrZeroReferrerIsNotStored calls the helper twice in one test.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().clear().commit();
        AppHost.launch();
        // Null means the app stored nothing under key referrer during startup.
        return app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("referrer", null);
    }

    @Test
    public void recentReferrerIsStoredAtStart() {
        // The install begins 60 seconds after the click, so the referrer text is expected to be
        // stored unchanged.
        assertEquals("utm_source=escola&utm_medium=qr", referrerStoredAtStart(1_700_000_000L, 1_700_000_060L));
    }

    @Test
    public void oldOrZeroReferrerIsNotStored() {
        // The install begins 901 seconds after the click; in the next call the install time is
        // zero. Neither case may store anything.
        assertNull(referrerStoredAtStart(1_700_000_000L, 1_700_000_901L));
        assertNull(referrerStoredAtStart(1_700_000_000L, 0));
    }

    @Test
    public void pushMessageAndTokenReachPageListeners() {
        MainActivity activity = AppHost.launch().get();
        // The returned strings are handed to awaitAnswer below to fetch what each listener was
        // sent.
        String received = AppHost.post(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "pushNotificationReceived"));
        String registration = AppHost.post(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "registration"));
        AppHost.call(activity, "LayersAppConfig", "get", null); // plugin calls run in order: the listeners are in place

        // These keys follow the FCM data bundle that RemoteMessage reads: google.message_id gives
        // the id, the gcm.n fields give the notification title and body, and other keys such as
        // portal form the data map.
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "msg-1");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Aviso");
        bundle.putString("gcm.n.body", "Aula cancelada");
        bundle.putString("portal", "agenda");
        // Robolectric builds the service and runs its onCreate, so the test can call its callbacks
        // directly with no FCM connection.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage(bundle));
        service.onNewToken("token-1");

        // The event's data holds the message fields; its nested data holds the custom keys.
        JSObject message = AppHost.awaitAnswer(received).getJSObject("data");
        assertEquals("msg-1", message.getString("id"));
        assertEquals("Aviso", message.getString("title"));
        assertEquals("Aula cancelada", message.getString("body"));
        assertEquals("agenda", message.getJSObject("data").getString("portal"));
        // The new token must reach the registration listener as value.
        assertEquals("token-1", AppHost.awaitAnswer(registration).getJSObject("data").getString("value"));
    }
}
