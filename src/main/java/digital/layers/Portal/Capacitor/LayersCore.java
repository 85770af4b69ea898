/*
 * Lets the web layer ask for a store review through ReviewManager. A new ReviewManager is built
 * from the current activity on each new intent, and requestStoreReview uses the latest one.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.ReviewManager;

@NativePlugin
public class LayersCore extends Plugin {

  private ReviewManager reviewManager;

  @Override
  protected void handleOnNewIntent(Intent intent) {
    reviewManager = new ReviewManager(getActivity());
  }

  @PluginMethod
  public void requestStoreReview(PluginCall call) {
    reviewManager.init();
    call.success();
  }
}
