/*
 * Supplies a monitor entry that is always enabled, ignores the context it is built with, and
 * builds a fixed JSON payload: log_type service_monitor, service apm_error, and a nested category
 * object of type large_data.
 */
package app.core;

import org.json.JSONObject;

public class ApmErrorMonitor implements MonitorEntry {
    public ApmErrorMonitor(MonitorContext context) {
    }

    @Override
    public String getType() {
        // Same string as the log_type value written into the payload.
        return "service_monitor";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * 构建 apm_error 监控日志数据，出错时返回 null
     */
    @Override
    public JSONObject buildPayload() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("log_type", "service_monitor");
            jsonObject.put("service", "apm_error");
            JSONObject category = new JSONObject();
            category.put("type", "large_data");
            jsonObject.put("category", category);
        }catch (Exception e){
            return null;
        }
        return jsonObject;
    }
}
