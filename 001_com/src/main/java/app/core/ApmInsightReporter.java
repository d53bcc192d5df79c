/*
 * Adapts analytics calls to ApmInsight. Page and event reports ignore their own arguments: when
 * the config for appId already has a non-empty device id, they queue a DeviceIdFetcher on the
 * shared Analytics executor. Callback, stats and error reports do nothing.
 */
package app.core;

import android.text.TextUtils;

import com.bytedance.apm.insight.ApmInsight;

import org.json.JSONObject;

public class ApmInsightReporter implements AnalyticsReporter {
    public final ApmInsight insight;
    public final String appId;

    public ApmInsightReporter(ApmInsight insight, String appId) {
        this.insight = insight;
        this.appId = appId;
    }

    @Override
    public void reportPage(String page, String level, String content) {
        ApmInsight insight = this.insight;
        String appId = this.appId;
        // The task is queued only when a device id is already present; an empty or missing id
        // means nothing is submitted.
        if (!TextUtils.isEmpty(ApmReporter.getConfig(appId).getDid())) {
            Analytics.instance.executor.execute(new DeviceIdFetcher(insight, appId));
        }
    }

    @Override
    public void reportEvent(boolean fromPage, String desc, String level, String timestamp, String eventData, String extra, String duration) {
        ApmInsight insight = this.insight;
        String appId = this.appId;
        if (!TextUtils.isEmpty(ApmReporter.getConfig(appId).getDid())) {
            Analytics.instance.executor.execute(new DeviceIdFetcher(insight, appId));
        }
    }

    @Override
    public void reportCallback(boolean success, JSONObject params) {

    }

    public void reportStats(boolean success, JSONObject params) {

    }

    @Override
    public void recordError(String errorType, String errorMsg) {

    }
}
