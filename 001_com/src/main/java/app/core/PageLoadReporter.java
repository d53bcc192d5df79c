/*
 * Runnable that reports one page_load metric. It puts key and value in a metric JSON object and
 * scene in a common object, wraps both in a ConfigRequest and dispatches it. Any exception is
 * swallowed.
 */
package app.core;

import org.json.JSONObject;

public class PageLoadReporter implements Runnable {
    public final String key;
    public final long value;
    public final String scene;

    public PageLoadReporter(String key, long value, String scene) {
        this.key = key;
        this.value = value;
        this.scene = scene;
    }

    @Override
    public void run() {
        try {
            JSONObject metric = new JSONObject();
            // For example, key "t" with value 120 gives the metric object {"t":120}.
            metric.put(key, value);

            JSONObject common = new JSONObject();
            common.put("scene", scene);

            ConfigRequest request = new ConfigRequest("page_load", "page_load", "", false,
                    metric, common, null);

            TaskDispatcher2.getInstance().dispatch(request);
        } catch (Exception ignored) {
        }
    }
}
