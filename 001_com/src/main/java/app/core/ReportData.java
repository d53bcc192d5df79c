/*
 * Carries one report's data: a source name, a priority, three JSON parts and an on/off flag, all
 * copied field by field from a Builder.
 */
package app.core;

import org.json.JSONObject;

/**
 * 业务数据封装
 */
public class ReportData {
    public String sourceName;
    //优先级
    public int priority;
    //基础数据json
    public JSONObject baseJson;
    //参数数据json
    public JSONObject paramsJson;
    //附加数据json
    public JSONObject extrasJson;
    //启停总开关
    public boolean enabled;

    public ReportData(Builder builder) {
        this.sourceName = builder.sourceName;
        this.priority = builder.priority;
        this.baseJson = builder.baseJson;
        this.paramsJson = builder.paramsJson;
        this.extrasJson = builder.extrasJson;
        this.enabled = builder.enabled;
    }

    /**
     * Nested inside ReportData, so the ReportData constructor can read these private fields
     * directly; each one left unset keeps its Java default, null, 0 or false.
     */
    public final static class Builder {
        private String sourceName;
        private int priority;
        private JSONObject baseJson;
        private JSONObject paramsJson;
        private JSONObject extrasJson;
        private boolean enabled;
    }
}
