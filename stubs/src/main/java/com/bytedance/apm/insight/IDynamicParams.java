// Stand-in for the APM Insight dynamic parameters (com.bytedance.apm.insight.IDynamicParams).
package com.bytedance.apm.insight;

public interface IDynamicParams {
    String getDid();
}
