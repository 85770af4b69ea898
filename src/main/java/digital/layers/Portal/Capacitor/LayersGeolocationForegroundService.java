/*
 * Runs a foreground service that requests high-accuracy location updates with a given interval and
 * duration. It posts each latest position as latitude/longitude JSON through LayersApiClient on a
 * background task. onStartCommand starts the work once and shows an ongoing notification; its
 * action sends the service an intent with running false. close removes the updates, cancels the
 * pending timeout and stops the service, and is reached from that action, the duration timer, a
 * null restart intent or onDestroy. alreadyStarted keeps repeated start intents from registering a
 * second set of updates.
 */
package digital.layers.Portal.Capacitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import digital.layers.Portal.LayersApiClient;
import digital.layers.Portal.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class LayersGeolocationForegroundService extends Service {
    private static final int FOREGROUND_ID = 1338;
    public static final String CHANNEL_ID = "geolocation";
    private static final String TAG = "LayersGeolocationForegroundService";
    /**
     * Built when the service is constructed on the main thread, so the duration timeout that calls
     * close runs there.
     */
    private final Handler handler = new Handler();
    private boolean alreadyStarted = false;
    /**
     * Every registered callback is kept so close can remove all of them.
     */
    private final Set<LocationCallback> locationCallbacks = new HashSet<>();
    private FusedLocationProviderClient locationClient;
    private LayersApiClient layersApiClient;

    /**
     * Runs on the AsyncTask worker thread and returns the request body so onPostExecute can log
     * what was sent.
     */
    String post(String jsonRequest) throws IOException {
        layersApiClient.sendGeolocation(jsonRequest);
        return jsonRequest;
    }
    private class PostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String jsonRequest = params[0];
            try{
                // An IOException yields null, which onPostExecute logs as an error; other
                // exceptions are not caught here.
                return post(jsonRequest);
            } catch (IOException e) {
                Log.e("PostTask", "Error during POST request", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            if(result != null){
                Log.d("PostTask",result);
            }else{
                Log.e("PostTask", "Result is null");
            }
        }
    }
    private Context context;
    private void callLayers(JSObject location) throws IOException{
        // String.valueOf gives the JSObject's JSON text, for example
        // {"latitude":-23.5,"longitude":-46.6}.
        String jsonRequest = String.valueOf(location);
        new PostTask().execute(jsonRequest);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        layersApiClient = new LayersApiClient(context);
        locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the notification's stop action must work while sharing is running. A sticky restart
        // brings no intent, so no interval or duration: it ends the sharing too.
        if (intent == null || (intent.hasExtra("running") && !intent.getBooleanExtra("running", false))) {
            close();
            return START_STICKY;
        }

        // A start intent that arrives while sharing is running is ignored, so the first interval
        // and duration stay in effect until close resets the flag.
        if(alreadyStarted) return START_STICKY;

        // On Android O and later the channel must exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        Notification notification = buildForegroundNotification();
        startForeground(FOREGROUND_ID, notification);

        try {
            // Missing extras fall back to 5000 ms between updates and 15*60*1000 = 900000 ms
            // (fifteen minutes) of sharing.
            int interval = intent.getIntExtra("interval",5000);
            int duration = intent.getIntExtra("duration",15*60*1000);
            getLocation(interval,duration);
        } catch (Throwable e) {
            Log.e(TAG, "onHandleIntent: ", e);
        }
        alreadyStarted = true;
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        close();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    private Notification buildForegroundNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), LayersGeolocationForegroundService.class);
        // The action's intent carries running false, which onStartCommand treats as a request to
        // stop.
        notificationIntent.putExtra("running",false);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the stop intent is delivered through getForegroundService, which
            // matches how the service is started.
            pendingIntent = PendingIntent.getForegroundService(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_preview_radio_on, "Parar de compartilhar",pendingIntent).build();
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle("Você está compartilhando sua localização em tempo real")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_preview_radio_on)
                .addAction(action)
                .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "Background Tracking";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // The channel is silent: no lights, no vibration and no sound, although its importance
            // is the default.
            mChannel.setSound(null, null);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    private void getLocation(int interval,int duration){
        // This replaces the client created in onCreate, and close uses whichever client is
        // current.
        locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        // The builder takes the interval in milliseconds, and setDurationMillis ends delivery
        // after duration; the handler timer below also closes the service at that point.
        LocationRequest request = new LocationRequest.Builder(interval).setPriority(Priority.PRIORITY_HIGH_ACCURACY).setDurationMillis(duration).build();
        LocationCallback locationCallback = new LocationCallback(){
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                Log.i(TAG, "onLocationAvailability: ");
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the most recent fix in a batch is posted; earlier fixes in the same result
                // are dropped.
                Location loc = locationResult.getLastLocation();
                JSObject location = formatLocation(loc);
                try{
                    callLayers(location);
                }catch(IOException e){
                    throw new RuntimeException(e);
                }
                Log.i(TAG, "onLocationResult: "+locationResult.getLastLocation().toString());
            }
        };
        locationCallbacks.add(locationCallback);
        try{
            // Updates arrive on the main executor, which is why the network post is handed off to
            // PostTask.
            locationClient.requestLocationUpdates(request,getMainExecutor(),locationCallback);
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }
        // After duration milliseconds, close ends the sharing even if updates are still arriving.
        handler.postDelayed(this::close,duration);
    }

    private void close() {
        // A pending duration end must not end a later sharing.
        handler.removeCallbacksAndMessages(null);
        for (LocationCallback cb : locationCallbacks) {
            locationClient.removeLocationUpdates(cb);
        }
        // Resetting the flag lets a later start intent begin a new sharing session.
        alreadyStarted = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Only latitude and longitude are copied; accuracy, time and the other Location fields are not
     * sent.
     */
    public static JSObject formatLocation(Location location) {
        JSObject obj = new JSObject();
        obj.put("latitude", location.getLatitude());
        obj.put("longitude", location.getLongitude());
        return obj;
    }
}
