/*
 * Starts and stops LayersGeolocationForegroundService for PortalActivity, asking for fine location
 * permission first when it is missing. addWatcher saves the interval and duration in
 * currentParams. If permission is already held, the service starts at once; otherwise
 * onRequestPermissionsResult starts it with the saved params once permission is granted. A single
 * start consumes the params.
 */
package digital.layers.Portal.Capacitor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import digital.layers.Portal.PortalActivity;

public class LayersGeolocation {
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    private final PortalActivity activity;
    private Params currentParams;

    public LayersGeolocation(PortalActivity activity) {
        this.activity = activity;
    }

    private Context getContext() {
        return activity;
    }

    private PortalActivity getActivity() {
        return activity;
    }

    public boolean hasRequiredPermissions() {
        return ContextCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    public void requestLocationPermission(){
        ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    public void addWatcher(int interval,int duration){

        // Params takes duration first, the reverse of this method's argument order.
        currentParams = new Params(duration,interval);
        if(hasRequiredPermissions()){
            startService();
        }else{
            requestLocationPermission();
        }
    }

    public void stopWatcher(){
        Intent it = new Intent(getActivity(),LayersGeolocationForegroundService.class);
        getActivity().stopService(it);
    }

    /**
     * The arrays are not read; the permission is checked again, so a denial only logs and keeps
     * currentParams for a later result.
     */
    public void onRequestPermissionsResult(String[] permissions,int[] grantResults){
        if(hasRequiredPermissions()){
            startService();
        }else{
            Log.w("LayersGeolocation", "Need location permissions");
        }
    }

    private void startService(){
        // Reaching here without params means no addWatcher preceded this start.
        if(currentParams == null) throw new RuntimeException("Tried to start service without params");

        Intent it = new Intent(getActivity(),LayersGeolocationForegroundService.class);
        it.putExtra("running",true);
        it.putExtra("interval",currentParams.interval);
        it.putExtra("duration",currentParams.duration);
        // From Android O, startForegroundService requires the service to call startForeground
        // promptly, which onStartCommand does.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            getActivity().startForegroundService(it);
        }else{
            getActivity().startService(it);
        }
        // Clearing the params makes a repeated start without a new addWatcher throw instead of
        // sharing again.
        currentParams = null;
    }
    static class Params{
        public final int duration;
        public final int interval;
        public Params(int duration,int interval){
            this.duration = duration;
            this.interval = interval;
        }
    }
}
