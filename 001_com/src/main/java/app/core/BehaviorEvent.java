package app.core;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;

/**
 * 行为事件数据，附带类型与页面来源
 * */
public class BehaviorEvent extends EventMapData {

    /**
     自定义字段
     */
    @JSONField(name = "page_source")
    public String pageSource;

    @JSONField(name = "type")
    public String type;


}
