package com.torbedor.iReader.Platform.Collection.behavior;

import androidx.collection.SimpleArrayMap;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields of one click/show event, turned into JSON by fastjson for BEvent.
 */
public class EventMapData {
    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_name;
    public String cli_res_id;
    public String cli_res_pos;
    public String block_type;
    public String block_name;
    public String biz_type;

    @JSONField(serialize = false)
    public SimpleArrayMap<String, String> ext;

    @JSONField(name = "ext")
    public Map<String, String> getExtMap() {
        if (ext == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < ext.size(); i++) {
            map.put(ext.keyAt(i), ext.valueAt(i));
        }
        return map;
    }
}
