/*
 * Runnable that builds a ConfigRequest from the stored url, header, body and extras, with an empty
 * second argument. It attaches the ParamStore params, hands the request to TaskDispatcher2, then
 * executes it itself. A non-null result is logged as text, and any Throwable is swallowed.
 */
package app.core;

import org.json.JSONObject;

public class ConfigReportTask implements Runnable {

  public final String url;
  public final JSONObject header;
  public final JSONObject body;
  public final JSONObject extras;

  public ConfigReportTask(String url, JSONObject header, JSONObject body, JSONObject extras) {
    this.url = url;
    this.header = header;
    this.body = body;
    this.extras = extras;
  }

  @Override
  public void run() {
    ConfigRequest request = new ConfigRequest(url, "", header, body, extras);
    request.params = ParamStore.getInstance().getParams();
    TaskDispatcher2.getInstance().submit(request);
    try {
      JSONObject result = request.execute();
      if (result != null) {
        ApmPlusLogger.INSTANCE.log(result.toString());
      }
    } catch (Throwable ignore) {
    }
  }
}
