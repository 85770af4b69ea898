/*
 * Carries JSON messages both ways between page JavaScript and native code through a WebView. The
 * page calls the injected send with a JSON string. Incoming requests go to handlers registered by
 * method name, and each handler settles a WebPromise whose outcome is sent back as a response.
 * Native code sends its own messages with send(WebMessage); those with an id stay pending as
 * promises until the matching response arrives or clearWebPromises rejects them. Outgoing messages
 * reach the page as a layers:android CustomEvent dispatched on window.
 */
package digital.layers.Portal.Web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.WeakHashMap;

public class WebViewBridge
  extends WebView
{
  public static final String TAG = "LayersWebView";
  /**
   * Keyed by method name; the key "*" is the fallback for any method without its own entry.
   */
  private final HashMap<String, WebMessageHandler> methodHandlers = new HashMap<>();
  private final WeakHashMap<String, WebPromise> requestPromises = new WeakHashMap<>();

  public interface WebMessageHandler {
    void handleWebPromise(WebPromise promise);
  }

  public WebViewBridge(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Exposes this object to page scripts under the name LayersAndroidBridge, making send(String)
    // callable from JavaScript.
    this.addJavascriptInterface(this, "LayersAndroidBridge");
  }

  @JavascriptInterface
  public void send(String jsonString) {
    try {
      JSObject jsObject = new JSObject(jsonString);
      // Messages without a true layers flag are dropped silently, so other traffic on the same
      // interface is ignored.
      if (!jsObject.has("layers") || !jsObject.getBool("layers")) {
        return;
      }
      WebMessage message = WebMessage.parse(jsObject);

      if (message == null) {
        Log.w(WebViewBridge.TAG, "Received invalid message: " + jsonString);
      } else if (message.type.equals("response")) {
        handleIncomingResponse(message);
      } else if (message.type.equals("request")) {
        handleIncomingRequest(message);
      } else {
        Log.w(WebViewBridge.TAG, "Received invalid type message: " + message.type);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void addMethodHandler(String method, WebMessageHandler promiseConsumer) {
    // Registering the same method twice throws an Error instead of replacing the earlier handler.
    if (methodHandlers.containsKey(method)) {
      throw new Error("Method is already registered: " + method);
    }
    methodHandlers.put(method, promiseConsumer);
  }

  public WebMessageHandler getMethodHandler(String method) {
    if (this.methodHandlers.containsKey(method)) {
      return this.methodHandlers.get(method);
    }
    return this.methodHandlers.get("*");
  }

  public void clearWebPromises(Exception e) {
    for (WebPromise p : this.requestPromises.values()) {
      p.reject(e);
    }
    this.requestPromises.clear();
  }

  /**
   * A message without an id expects no reply, so it is sent and null is returned. With an id, the
   * promise is stored before sending, so even a fast response finds it.
   */
  public WebPromise send(WebMessage message) {
    if (message.id == null) {
      handleSendRequest(message);
      return null;
    }
    if (this.requestPromises.containsKey(message.id)) {
      throw new Error("Message id already present on pending requests");
    }
    WebPromise promise = new WebPromise(message);
    this.requestPromises.put(message.id, promise);
    handleSendRequest(message);
    return promise;
  }

  private void handleIncomingResponse(WebMessage message) {
    if (message.id == null) {
      Log.i(TAG, "handleIncomingResponse ignoring message with empty id");
      return;
    }
    WebPromise promise = this.requestPromises.get(message.id);
    if (promise == null) {
      Log.i(TAG, "handleIncomingResponse failed to find promise: " + message.id);
      return;
    }
    if (promise.isFinished()) {
      Log.i(TAG, "handleIncomingResponse already finished promise: " + message.id);
      return;
    }
    this.requestPromises.remove(message.id);
    if (message.success) {
      promise.resolve(message.payload);
    } else {
      promise.reject(message.getException());
    }
  }

  private void handleIncomingRequest(WebMessage message) {
    WebPromise promise = new WebPromise(message);
    // Both handlers are attached before dispatch, so whichever way the handler settles the
    // promise, a response built from this request goes back to the page.
    promise.addRejectHandler((p, ex) -> handleSendResponse(WebMessage.makeResponse(message, ex)))
      .addResolveHandler((p, v) -> handleSendResponse(WebMessage.makeResponse(message, v)));
    Log.i(TAG, "handleIncomingRequest: " + message.build().toString());
    WebMessageHandler methodHandler = getMethodHandler(message.method);
    if (methodHandler == null) {
      promise.reject(new Exception("invalid method: " + message.method));
    } else {
      methodHandler.handleWebPromise(promise);
    }
  }

  private void handleSendRequest(WebMessage message) {
    handleSendResponse(message);
  }

  private void handleSendResponse(WebMessage message) {
    final JSObject jsonDetail = message.build();
    JSObject json = new JSObject();
    json.put("detail", jsonDetail);
    final String jsonString = json.toString();
    Log.i(TAG, "handleSendResponse: " + json);
    final String code =  "window.dispatchEvent(new CustomEvent('layers:android', " + jsonString + "))";
    // JavaScript interface calls arrive on a background thread and WebView methods must run on the
    // UI thread, so the evaluation is posted.
    this.post(() -> evaluateJavascript(code, callback -> {}));
  }
}
