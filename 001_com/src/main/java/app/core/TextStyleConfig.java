/*
 * Text style settings read from JSON: a color string resolved to an int color, plus two fractions,
 * divX and paddingX. parse checks and falls back per field, while defaultStyle gives white with
 * 0.66 and 0.56. The JSONField names map the fields for fastjson binding.
 */
package app.core;

import android.graphics.Color;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class TextStyleConfig {
    @JSONField(name = "tColor")
    public String colorText;
    @JSONField(name = "divx")
    public double divX;
    @JSONField(name = "paddingx")
    public double paddingX;

    /**
     * Starts white, so an instance made without parse still has a usable color.
     */
    private int textColor = Color.WHITE;

    public static TextStyleConfig parse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String colorText = jsonObject.optString("tColor");
            double divX = jsonObject.optDouble("divx", -1);
            double paddingX = jsonObject.optDouble("paddingx", -1);
            // Each value falls back on its own: divx 1.2 becomes 0.66 while a valid paddingx 0.3
            // is kept, and the -1 default makes a missing key fail the range test.
            if (divX < 0 || divX >= 1) {
                divX = 0.66;
            }
            if (paddingX < 0 || paddingX >= 1) {
                paddingX = 0.56;
            }
            TextStyleConfig textStyleConfig = new TextStyleConfig();
            textStyleConfig.colorText = colorText;
            try {
                // An empty or malformed color makes parseColor throw, which gives white while
                // colorText keeps the raw text.
                textStyleConfig.textColor = Color.parseColor(colorText);
            } catch (Exception e) {
                textStyleConfig.textColor = Color.WHITE;
            }

            textStyleConfig.divX = divX;
            textStyleConfig.paddingX = paddingX;
            return textStyleConfig;
        } catch (Throwable e) {
            LOG.e(e);
            return defaultStyle();
        }
    }

    public static TextStyleConfig defaultStyle() {
        TextStyleConfig textStyleConfig = new TextStyleConfig();
        textStyleConfig.colorText = "#FFFFFF";
        textStyleConfig.divX = 0.66;
        textStyleConfig.paddingX = 0.56;

        try {
            textStyleConfig.textColor = Color.parseColor("#FFFFFF");
        } catch (Exception e) {
            textStyleConfig.textColor = Color.WHITE;
        }
        return textStyleConfig;
    }


    public int getTextColor() {
        return textColor;
    }
}
