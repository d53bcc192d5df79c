/*
 * Holds the JSON pic and template fields. Either getter parses the template into a TextStyleConfig
 * on first use and caches it in bubbleTemplate.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;

public class DanmuConfig {

	@JSONField(name = "pic")
	public String pic;

	@JSONField(name = "template")
	public String template;

	public TextStyleConfig bubbleTemplate;

	public TextStyleConfig getDanmuBubbleTemplate() {
		if (bubbleTemplate == null) {
			this.bubbleTemplate = TextStyleConfig.parse(template);
		}
		return bubbleTemplate;
	}

	public int getTextColor() {
		if (bubbleTemplate == null) {
			this.bubbleTemplate = TextStyleConfig.parse(template);
		}
		return bubbleTemplate.getTextColor();
	}

}
