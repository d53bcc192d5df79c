/*
 * Receives a JSON result and, only when ApiConfig reports enabled, hands it in a task to
 * Analytics.Holder.instance.runAsync, which passes it to each listener in AlogStats.jsonCallbacks.
 * The constructor argument is not kept.
 */
package app.core;

import java.util.List;

import org.json.JSONObject;

public class JsonDispatcher implements JsonResultReceiver {
    public JsonDispatcher(ModuleDescriptor moduleDescriptor) {
    }

    @Override
    public void onResult(final JSONObject jo) {
        if (!ApiConfig.isEnabled()) {
            return;
        }
        Analytics.Holder.instance.runAsync(new Runnable() {
            @Override
            public void run() {
                // The list is read when the task runs, not when onResult is called.
                List<JsonResultListener> jsonCallbacks = AlogStats.jsonCallbacks;
                if (jsonCallbacks != null) {
                    for (JsonResultListener jsonCallback : jsonCallbacks) {
                        jsonCallback.onJsonResult(jo);
                    }
                }

            }
        });
    }
}
