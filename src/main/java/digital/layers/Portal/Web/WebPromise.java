/*
 * Pairs a promise with the bridge message it belongs to, so a handler can read that message while
 * settling it.
 */
package digital.layers.Portal.Web;

import digital.layers.Portal.Async.Promise;

public class WebPromise extends Promise<Object>
{
  private final WebMessage message;

  WebPromise(WebMessage message)
  {
    this.message = message;
  }

  public WebMessage getMessage()
  {
    return this.message;
  }
}
