/*
 * Wraps one message exchanged with page scripts: requests, and responses that reuse the request's
 * id and method. build() turns a message into a JSObject flagged with "layers" = true, and parse()
 * reads one back, ignoring objects without that flag. Errors travel as a response with success
 * false, and getException rebuilds them.
 */
package digital.layers.Portal.Web;

import com.getcapacitor.JSObject;

public class WebMessage {
  public static final String VERSION = "1.0.0";
  /**
   * Shared by every instance; each request built through the short constructors takes the current
   * value and then increments it.
   */
  private static int sequenceId = 100;
  
  public Boolean success;
  public String method;
  public String type;
  public String id;
  public String version;
  public Object payload;
  
  public WebMessage(String type, String id, String version, String method, Object payload, boolean success) {
    this.type = type;
    this.id = id;
    this.method = method;
    this.version = version;
    this.payload = payload;
    this.success = success;
  }
  
  public WebMessage(String type, String id, String version, String method, Object payload) {
    this(type, id, version, method, payload, true);
  }
  
  public WebMessage(String method) {
    this(method, null);
  }
  
  public WebMessage(String method, Object payload) {
    // The first two requests made this way get ids "100" and "101".
    this("request", Integer.toString(sequenceId++), VERSION, method, payload);
  }
  
  public static WebMessage parse(JSObject res) {
    if (res == null) return null;
    // Objects without a true "layers" flag are not treated as messages, so callers receive null
    // and can skip them.
    if (!res.getBoolean("layers", false)) return null;
    Object payload;
    try {
      payload = res.get("payload");
    } catch (Exception e) {
      payload = null;
    }
    return new WebMessage(res.getString("type"), res.getString("id"), res.getString("version"), res.getString("method"), payload, res.getBoolean("success", true));
  }
  
  public static WebMessage makeResponse(WebMessage req, Object payload) {
    return new WebMessage("response", req.id, VERSION, req.method, payload);
  }
  
  public static WebMessage makeResponse(WebMessage req, Exception err) {
    // Only the error's message text is sent, with success false.
    return new WebMessage("response", req.id, VERSION, req.method, err.getMessage(), false);
  }
  
  public JSObject build() {
    JSObject result = new JSObject();
    result.put("layers", true);
    result.put("id", id);
    result.put("type", type);
    result.put("method", method);
    result.put("version", version);
    result.put("success", success);
    result.put("payload", payload);
    return result;
  }
  
  public Exception getException() {
    // Success responses and empty payloads yield null. Error text comes from a string payload,
    // from a JSObject's "message" field, or from toString().
    if (success || payload == null) return null;
    if (payload instanceof String) return new Exception((String) payload);
    if (payload instanceof JSObject) return new Exception(((JSObject) payload).getString("message"));
    return new Exception(payload.toString());
  }
  
  public Object getPayload() {
    return payload;
  }
}
