/*
 * Maps share settings from JSON, with ShareContent holding title, summary, url, pic and type as
 * strings.
 */
package share;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ShareInfo implements Serializable {

    public static class ShareContent implements Serializable {

        @JSONField(name = "title")
        public String title;
        @JSONField(name = "summary")
        public String summary;
        @JSONField(name = "url")
        public String url;
        @JSONField(name = "pic")
        public String pic;
        @JSONField(name = "type")
        public String type;

    }

    @JSONField(name = "share")
    public String share;

    @JSONField(name = "dropDownRefresh")
    public int dropDownRefresh;

    public String shareContent;

    /**
     * Pull-to-refresh counts as on only when dropDownRefresh is exactly 1; 0 or any other value
     * reads as off.
     */
    public boolean isDropDownRefresh() {
        return dropDownRefresh == 1;
    }

}
