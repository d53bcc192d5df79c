/*
 * Share event payload adding two fields, serialized by fastjson as "type" and "page_source".
 */
package app.share;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;

public class ShareEventData extends EventMapData {

    @JSONField(name = "type")
    public String eventType;

    @JSONField(name = "page_source")
    public String pageSource;

}
