// Stand-in for the APM Insight entry (com.bytedance.apm.insight.ApmInsight); the app only passes it on.
package com.bytedance.apm.insight;

public final class ApmInsight {
}
