/*
 * Reads a plist-encoded web archive from a file or a stream and indexes its resources by URL so
 * they can be served locally. load parses once and builds the index, and getUri and getResource
 * depend on that having succeeded. Lookups drop the fragment and, on a miss, retry without the
 * query string.
 */
package digital.layers.Portal.WebArchive;

import android.net.Uri;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class WebArchive
{
  private static final String TAG = "WebArchive";
  private WebResource main;
  private File file;
  private InputStream stream;
  private NSDictionary dict;
  private HashMap<String, WebResource> resources;
  private boolean loaded = false;

  public WebArchive(File file)
  {
      this.dict = null;
      this.file = file;
  }

  public WebArchive(InputStream stream)
  {
    this.dict = null;
    this.stream = stream;
  }

  public Uri getUri()
  {
      if (this.main == null) {
          return null;
      }
      return Uri.parse(this.main.URL);
  }

  public WebResource getMainWebResource()
  {
      return this.main;
  }

  /**
   * Returns true at once after the first success. A failed parse leaves loaded false, so a later
   * call parses again.
   */
  public boolean load()
  {
    if (this.loaded) {
      return true;
    }
    try {
      long startTimestamp = System.currentTimeMillis();

      if (this.file != null) {
        this.dict = (NSDictionary) PropertyListParser.parse(this.file);
      } else if (this.stream != null) {
        this.dict = (NSDictionary) PropertyListParser.parse(this.stream);
      } else {
        // This is thrown as an Error rather than an Exception, so the catch below does not swallow
        // it and it reaches the caller.
        throw new Error("No file or stream provided to parse WebArchive");
      }

      if (this.dict == null) {
        return false;
      }
      parse();

      Log.i(TAG, "load parsed file in " + (System.currentTimeMillis() - startTimestamp) + "ms");
      this.loaded = true;
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private void parse()
  {
    if (this.dict == null) {
      throw new Error("Cannot index without Dictionary being loaded first");
    }

    // The main resource is indexed too, so getResource can return the page itself as well as its
    // subresources.
    this.main = new WebResource(this.dict.objectForKey("WebMainResource"));

    Log.i(TAG, "+ " + this.main.MIMEType + ": " + this.main.URL);
    this.resources = new HashMap<>();
    this.resources.put(this.main.URL, this.main);
    // An archive with only a main resource has no WebSubresources key.
    if (this.dict.containsKey("WebSubresources")) {
      for (NSObject rawResource : ((NSArray) this.dict.objectForKey("WebSubresources")).getArray()) {
        WebResource resource = new WebResource(rawResource);
        this.resources.put(resource.URL, resource);
        Log.i(TAG, "+ " + resource.MIMEType + ": " + resource.URL);
      }
    }
  }

  @android.annotation.SuppressLint({"NewApi"})
  public WebResource getResource(Uri uriRaw)
  {
    // Example: a.js?v=2#top is looked up first as a.js?v=2 and, if that misses, as a.js.
    Uri uri = uriRaw.buildUpon().fragment(null).build();
    String uriStr = uri.toString();

    WebResource resource = this.resources.get(uriStr);

    if (resource != null) {
      return resource;
    }

    // Fall back to a lookup without the query string
    uri = uri.buildUpon().clearQuery().build();
    uriStr = uri.toString();

    return this.resources.get(uriStr);
  }
}
