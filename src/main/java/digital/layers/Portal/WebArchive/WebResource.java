/*
 * Holds one resource entry from a web archive dictionary and turns it into a WebResourceResponse
 * for a WebView. A key missing from the dictionary leaves its field null, except the text
 * encoding, which defaults to UTF-8.
 */
package digital.layers.Portal.WebArchive;

import android.webkit.WebResourceResponse;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

public class WebResource
{
  public NSData Data;
  public NSData ResponseData;
  public String FrameName;
  public String MIMEType;
  public String TextEncodingName = "UTF-8";
  public String URL;

  WebResource(NSDictionary rawResource)
  {
    if (rawResource.containsKey("WebResourceData")) {
      this.Data = ((NSData) rawResource.get("WebResourceData"));
    }
    if (rawResource.containsKey("WebResourceResponse")) {
      this.ResponseData = ((NSData) rawResource.get("WebResourceResponse"));
    }
    if (rawResource.containsKey("WebResourceFrameName")) {
      this.FrameName = ((String) rawResource.get("WebResourceFrameName").toJavaObject());
    }
    if (rawResource.containsKey("WebResourceMIMEType")) {
      this.MIMEType = ((String) rawResource.get("WebResourceMIMEType").toJavaObject());
    }
    if (rawResource.containsKey("WebResourceTextEncodingName")) {
      this.TextEncodingName = ((String) rawResource.get("WebResourceTextEncodingName").toJavaObject());
    }
    if (rawResource.containsKey("WebResourceURL")) {
      this.URL = ((String) rawResource.get("WebResourceURL").toJavaObject());
    }
  }

  WebResource(NSObject rawResource)
  {
    // Throws ClassCastException if the object is not a dictionary, such as a malformed subresource
    // entry.
    this((NSDictionary) rawResource);
  }

  @android.annotation.SuppressLint({"NewApi"})
  public WebResourceResponse buildResponse()
  {
    // Every response is reported as 200 OK, with the stored MIME type and the archive's bytes. The
    // headers let any origin read it and let the WebView cache it for 60 seconds.
    return new WebResourceResponse(this.MIMEType, this.TextEncodingName, 200, "OK", new HashMap<String, String>()
    {
      {
        put("X-Layers-Portal", "responded by Layers webarchive portal");
        put("Cache-Control", "public, max-age=60");
        put("Access-Control-Allow-Origin", "*");
      }
    }, new ByteArrayInputStream(this.Data.bytes()));
  }
}
