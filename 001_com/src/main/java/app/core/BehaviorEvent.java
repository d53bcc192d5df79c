/*
 * Event record extending EventMapData whose public string fields fastjson serializes under the
 * snake_case keys given in each JSONField annotation, so shareUrl is written as link_url rather
 * than its Java name.
 */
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

    /** 分享链接、进入方式、资源内容与结果 */
    @JSONField(name = "link_url")
    public String shareUrl;

    @JSONField(name = "enter_type")
    public String enterType;

    @JSONField(name = "res_content")
    public String resContent;

    @JSONField(name = "res_status")
    public String resStatus;

    @JSONField(name = "content")
    public String content;


}
