/*
 * Contract for sending analytics: error records, page views, JSON events and callbacks, and a full
 * request report with URL, method and error.
 */
package app.core;

import org.json.JSONObject;

public interface AnalyticsReporter {
    void recordError(String name, String tag);

    void reportCallback(boolean flag, JSONObject json);

    void reportPage(String action, String pageName, String tag);

    void reportEvent(boolean flag, JSONObject json);

    void reportFull(boolean requestFailed, String url, String httpMethod,
                    String errorTag, String message,
                    String origin, String fourthParam);
}
