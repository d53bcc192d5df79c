/*
 * Text display style for a bubble, parsed from a template JSON string with a fallback for each
 * field, or built entirely from defaults when parsing fails. colorValue caches the parsed colour,
 * so getColor does no parsing at draw time.
 */
package bubble;

import android.graphics.Color;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * 氛围字体显示样式
 */
public class BubbleStyle {
    /// 颜色
    @JSONField(name = "tColor")
    public String textColor;

    /// 分割线横向位置占比, 默认 0.66
    @JSONField(name = "divx")
    public double dividerX;
    /// 留白区域横向占比, 默认 0.56
    @JSONField(name = "paddingx")
    public double paddingX;

    /**
     * Starts as white, so a style created directly still draws visible text before any colour is
     * parsed.
     */
    public int colorValue = Color.WHITE;

    public static BubbleStyle defaultStyle() {
        BubbleStyle defaultStyle = new BubbleStyle();
        defaultStyle.textColor = "#FFFFFF";
        defaultStyle.dividerX = 0.66;
        defaultStyle.paddingX = 0.56;
        try {
            defaultStyle.colorValue = Color.parseColor(defaultStyle.textColor);
        } catch (Exception e) {
            defaultStyle.colorValue = Color.WHITE;
        }
        return defaultStyle;
    }

    /**
     * A missing ratio is read as -1, and any value outside [0, 1) takes the default: divx 1.2
     * becomes 0.66, while paddingx 0.3 is kept. An unparseable or missing tColor gives white. Any
     * exception while reading the JSON is logged and defaultStyle is returned.
     */
    public static BubbleStyle parse(String template) {
        try {
            JSONObject obj = new JSONObject(template);
            String textColor = obj.optString("tColor");
            double dividerX = obj.optDouble("divx", -1);
            double paddingX = obj.optDouble("paddingx", -1);
            if (dividerX < 0 || dividerX >= 1) {
                dividerX = 0.66;
            }
            if (paddingX < 0 || paddingX >= 1) {
                paddingX = 0.56;
            }
            BubbleStyle item = new BubbleStyle();
            item.textColor = textColor;
            try {
                item.colorValue = Color.parseColor(textColor);
            } catch (Exception e) {
                item.colorValue = Color.WHITE;
            }
            item.dividerX = dividerX;
            item.paddingX = paddingX;
            return item;
        } catch (Throwable e) {
            LOG.e(e);
        }

        return defaultStyle();
    }

    public int getColor() {
        return colorValue;
    }
}
