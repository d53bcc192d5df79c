/*
 * Writes non-empty content to the "APMPlus" log instance only when both enabled and configEnabled
 * are true. In debug mode it also echoes the content, prefixed by the content's JSON "service"
 * field. configEnabled follows the "general"."enable_apmplus_alog" config value on each refresh.
 */
package app.core;

import android.text.TextUtils;

import com.apm.insight.log.ILog;
import com.apm.insight.log.VLog;
import com.bytedance.apm.internal.ApmDelegate;
import com.bytedance.services.slardar.config.IConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmPlusLogger {


    /**
     * Starts false and is not set anywhere in this class, so log does nothing until a caller sets
     * it.
     */
    public boolean enabled = false;

    public boolean configEnabled = true;
    public static final ApmPlusLogger INSTANCE = new ApmPlusLogger();



    public ApmPlusLogger() {

        ApmDelegate.d.search.c();

        com.bytedance.news.common.service.manager.judian.search(IConfigManager.class).registerConfigListener(new RefreshListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onRefresh(JSONObject json, boolean isLocal) {
                JSONObject commonConfig = json.optJSONObject("general");
                if (commonConfig != null) {
                    configEnabled = commonConfig.optBoolean("enable_apmplus_alog", true);
                } else {
                    // A refresh with no "general" object turns logging off, while a missing key
                    // inside that object leaves it on.
                    configEnabled = false;
                }
            }
        });

    }

    public void log(String content) {
        try {
            String prefix = "";

            if (TextUtils.isEmpty(content) || !enabled || !configEnabled) {
                return;
            }

            final ILog apmplus = VLog.getInstance("APMPlus");
            if (apmplus != null) {
                apmplus.i("APMPlus", content);
            }

            if (ApiConfig.isDebugMode()) {
                try {
                    // Content that is not JSON leaves the prefix empty, so the echoed line reads
                    // ": content".
                    final JSONObject metricsTmp = new JSONObject(content);
                    prefix = metricsTmp.optString("service");
                } catch (JSONException ignored) {
                }
                StatLogger.logStrings(new String[]{prefix + ": " + content});
            }

        } catch (Throwable ignored) {
        }
    }
}
