// Stand-in for the APM Insight start configuration (com.bytedance.apm.insight.ApmInsightInitConfig).
package com.bytedance.apm.insight;

public class ApmInsightInitConfig {
    private final String aid;
    private final String token;
    private final String channel;
    private final boolean debug;

    public ApmInsightInitConfig(String aid, String token, String channel, boolean debug) {
        this.aid = aid;
        this.token = token;
        this.channel = channel;
        this.debug = debug;
    }

    public String getAid() {
        return aid;
    }

    public String getToken() {
        return token;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isDebug() {
        return debug;
    }
}
