/*
 * Holds one time window's id, start, end, url and size, filled from JSON by parse.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class TimeWindowConfig {
    public int id;
    public long startTime;
    public long endTime;
    public String url;
    public int windSize = 3;

    public void parse(JSONObject json) {
        try {
            id = json.optInt("id", -1);
            startTime = json.optLong("startTime", 0);
            endTime = json.optLong("endTime", 0);
            url = json.optString("url", "");
            // A missing key gives -1, replacing the field's default of 3. A null json throws
            // inside the try, is logged, and leaves every field unchanged.
            windSize = json.optInt("windSize", -1);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
