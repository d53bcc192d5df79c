/*
 * Serializable share payload mapped by fastjson annotations, with a nested class holding the link
 * type, URL, title, summary and picture.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ShareData implements Serializable{
	
	@JSONField(name = "share")
	public String share;
	public String text;
    @JSONField(name = "dropDownRefresh")
    public int dropDownRefresh = 0;

    /**
     * Only the value 1 enables drop-down refresh; the default 0 and any other number read as
     * false.
     */
    public boolean isDropDownRefresh() {
        return this.dropDownRefresh == 1;
    }

	public static class ShareInfo implements Serializable{
		@JSONField(name = "type")
		public String type;
		@JSONField(name = "url")
		public String url;
		@JSONField(name = "title")
		public String title;
		@JSONField(name = "summary")
		public String summary;
		@JSONField(name = "pic")
		public String pic;
	}
}
