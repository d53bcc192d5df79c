/*
 * Holds a bubble's image and JSON template. On first use, getStyle or getTextColor parses the
 * template into a BubbleStyle and caches it, so later calls reuse that one parse.
 */
package bubble;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 泡泡基础信息
 */
public class BubbleBase {
    /** 图片地址 */
    @JSONField(name = "pic")
    public String pic;

    /** 模板 */
    @JSONField(name = "template")
    public String template;

    public BubbleStyle style;

    public BubbleStyle getStyle() {
        if (style == null) {
            style = BubbleStyle.parse(template);
        }
        return style;
    }

    public int getTextColor() {
        if (style == null) {
            style = BubbleStyle.parse(template);
        }
        return style.getColor();
    }
}
