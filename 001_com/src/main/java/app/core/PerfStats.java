/*
 * Lazily created singleton that reports performance figures as JSON; toJson fills both
 * process_usage and stat_speed with the fixed value -1.0.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 性能统计实现类
 * Implementation of performance statistics
 */
public class PerfStats {
    public static volatile PerfStats instance;

    /**
     * 获取单例实例
     * Get singleton instance
     */
    public static PerfStats getInstance() {
        // Double-checked locking: the volatile field lets the second check see an instance
        // published by another thread, so only one is created.
        if (instance == null) {
            synchronized (PerfStats.class) {
                if (instance == null) {
                    instance = new PerfStats();
                }
            }
        }
        return instance;
    }

    /**
     * 转换为JSON对象
     * Convert to JSON object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("process_usage", -1.0);
            json.put("stat_speed", -1.0);
        } catch (JSONException e) {
            // 忽略异常 / Ignore exception
            return new JSONObject();
        }
        return json;
    }
}
