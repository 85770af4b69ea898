/*
 * Wraps ConnectivityManager so that a subclass can react when a network appears or goes away, by
 * overriding onAvailable and onUnavailable, which are empty here. startListening and stopListening
 * register and unregister one shared callback, and the listening flag makes repeated calls do
 * nothing. isConnected is a one-off poll of the active network.
 */
package digital.layers.Portal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkListener {

  private final ConnectivityManager mConManager;
  private boolean listening = false;
  private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      NetworkListener.this.onAvailable();
    }

    @Override
    public void onLost(Network network) {
      NetworkListener.this.onUnavailable();
    }

  };

  NetworkListener(Context context) {
    mConManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public boolean isConnected() {
    NetworkInfo info = mConManager.getActiveNetworkInfo();

    return info != null && info.isConnectedOrConnecting();
  }

  public void startListening() {
    if (listening) return;

    // From Android N the callback follows the default network; older versions get callbacks for
    // any network with the internet capability.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mConManager.registerDefaultNetworkCallback(mNetworkCallback);
    } else {
      NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
      mConManager.registerNetworkCallback(networkRequest, mNetworkCallback);
    }

    listening = true;
  }

  public void stopListening() {
    if (!listening) return;

    listening = false;
    mConManager.unregisterNetworkCallback(mNetworkCallback);
  }

  protected void onAvailable() {

  }

  protected void onUnavailable() {

  }

}
