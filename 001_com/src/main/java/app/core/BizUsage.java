package app.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics of one business module, broken down by source id
 */
public class BizUsage {

    /**
     * Name of the business module
     */
    public String bizName;
    
    /**
     * Total usage for this business module
     */
    public long total = 0;
    
    /**
     * Usage mapped by source id
     */
    public Map<String, Long> detailUsage;

    /**
     * @param bizName The name of the business module
     */
    public BizUsage(String bizName) {
        this.bizName = bizName;
        this.detailUsage = new HashMap<String, Long>();
    }

    /**
     * Adds usage for a source and to the total
     * 
     * @param module The source identifier
     * @param count The usage to add
     */
    public void addUsage(String module, long count) {
        // Counts for the same module accumulate. total grows on every call, negative counts
        // included.
        if (this.detailUsage.containsKey(module)) {
            long currentCount = this.detailUsage.get(module);
            this.detailUsage.put(module, currentCount + count);
        } else {
            this.detailUsage.put(module, count);
        }
        total = total + count;
    }

    /**
     * Converts the usage data to JSON, leaving out sources with usage below threshold
     * 
     * @param threshold The minimum usage for including a source in output
     * @return JSON representation of the usage data
     */
    public JSONObject toJsonFiltered(long threshold) {
        // Unlike toJson, sources below threshold are dropped, but "usage" still covers all
        // sources. For example, sources 5 and 2 with threshold 3 give usage 7 and a single detail
        // of 5.
        JSONObject json = new JSONObject();

        try {
            json.put("biz", bizName);
            json.put("usage", total);
            JSONArray details = new JSONArray();
            
            if (detailUsage != null && detailUsage.size() > 0) {
                Set<Map.Entry<String, Long>> entrySet = detailUsage.entrySet();
                for (Map.Entry<String, Long> entry : entrySet) {
                    Long usageCount = entry.getValue();
                    if (usageCount >= threshold) {
                        JSONObject detail = new JSONObject();
                        detail.put("source_id", entry.getKey());
                        detail.put("usage", usageCount);
                        details.put(detail);
                    }
                }
            }
            // "detail" is always present, as an empty array when no source qualifies.
            json.put("detail", details);
        } catch (JSONException e) {
            // ignore
        }

        return json;
    }

    /**
     * Converts the usage data to JSON including all sources
     * 
     * @return JSON representation of the complete usage data
     */
    public JSONObject toJson() {
        // Details follow HashMap iteration order, not insertion order.
        JSONObject json = new JSONObject();

        try {
            json.put("biz", bizName);
            json.put("usage", total);
            JSONArray details = new JSONArray();
            
            if (detailUsage != null && detailUsage.size() > 0) {
                Set<Map.Entry<String, Long>> entrySet = detailUsage.entrySet();
                for (Map.Entry<String, Long> entry : entrySet) {
                    JSONObject detail = new JSONObject();
                    detail.put("source_id", entry.getKey());
                    detail.put("usage", entry.getValue());
                    details.put(detail);
                }
            }
            json.put("detail", details);
        } catch (JSONException e) {
            // ignore
        }

        return json;
    }
}
