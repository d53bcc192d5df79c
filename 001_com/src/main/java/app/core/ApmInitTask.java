/*
 * Runnable that starts the APM reporter. It builds an ApmStartConfig from the init config's aid,
 * token and channel, and adds a device id when one is supplied. When ApiConfig.host is set, it
 * also adds custom register and send URIs. It then initializes ApmReporter and attaches an
 * ApmInsightReporter callback for the same aid.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.apm.insight.ApmInsight;
import com.bytedance.apm.insight.ApmInsightInitConfig;
import com.bytedance.apm.insight.IDynamicParams;

public class ApmInitTask implements Runnable {

    public final ApmInsightInitConfig config;

    public final ApmInsight insight;

    public final IDynamicParams params;

    public final Context context;

    public ApmInitTask(ApmInsight apmInsight, ApmInsightInitConfig apmInsightInitConfig, IDynamicParams dynamicParams, Context context) {
        this.insight = apmInsight;
        this.config = apmInsightInitConfig;
        this.params = dynamicParams;
        this.context = context;
    }

    @Override
    public void run() {
        ApmStartConfig startConfig = new ApmStartConfig(this.config.getAid(), this.config.getToken(), this.config.getChannel());
        IDynamicParams dynamicParams = this.params;
        // The device id is set only when dynamic params exist and getDid returns a non-empty
        // string; otherwise the start config keeps its own default.
        if (dynamicParams != null && !TextUtils.isEmpty(dynamicParams.getDid())) {
            startConfig.setDeviceId(this.params.getDid());
        }
        // With an empty host no UriConfig is set, so the start config's default URIs stay in
        // effect.
        if (!TextUtils.isEmpty(ApiConfig.host)) {
            startConfig.setUriConfig(new UriConfig.Builder().setRegisterUri(ApmUrlScheme.scheme + ApiConfig.host + "/apm/device_register").setSendUris(new String[]{ApmUrlScheme.scheme + ApiConfig.host + "/monitor/collect/c/session"}).build());
        }
        startConfig.setErrorListener(new ErrorListener() {
            @Override
            public void onError(String message, Throwable e) {
                config.isDebug();
            }
        });
        // init must run before ApmReporter.get(aid) below, which looks up the reporter by the same
        // aid.
        ApmReporter.init(this.context, startConfig);
        String aid = this.config.getAid();
        ApmReporter.get(aid).setCallback(new ApmInsightReporter(this.insight, aid));
    }
}
