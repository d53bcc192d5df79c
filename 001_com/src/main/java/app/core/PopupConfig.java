/*
 * Holds popup display options, filled from a JSON string by parseConfig.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupConfig {
    public int size;
    public String url;
    public String html;
    public String title;
    public String style;
    public boolean mask;
    public boolean close;
    public boolean maskClose = true;
    public boolean maskTransparent = false;

    /**
     * Only the JSONObject constructor can throw here; on bad input the error is logged and every
     * field keeps its earlier value. Absent keys fall back to defaults, e.g. size 3 and maskClose
     * true.
     */
    public void parseConfig(String input) {
        try {
            JSONObject json = new JSONObject(input);
            size = json.optInt("size", 3);
            url = json.optString("url", "");
            html = json.optString("html", "");
            title = json.optString("title", "");
            style = json.optString("style", "");
            mask = json.optBoolean("mask", false);
            close = json.optBoolean("is_close", false);
            maskClose = json.optBoolean("mask_close", true);
            maskTransparent = json.optBoolean("mask_transparent", false);
        } catch (JSONException e) {
            LOG.e(e);
        }
    }
}
