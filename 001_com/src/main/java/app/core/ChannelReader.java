/*
 * Fetches bytes for a file through cihai_2.search, parses them as a JSON object and turns its
 * entries into a string map. It then splits the "channel" entry off into a ChannelInfo. Each step
 * returns null when the step before it returned null or parsing failed.
 */
package app.core;

import com.meituan.android.walle.cihai_2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReader {
    public static final String CHANNEL_KEY = "channel";

    private ChannelReader() {
    }

    public static String readFileText(File xpkFile) {
        // The fixed int argument is passed as is; a null result means no data and is passed on as
        // null.
        byte[] data = cihai_2.search(xpkFile, 1903654775);
        if (data == null) {
            return null;
        } else {
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static Map<String, String> readChannelMap(File xpkFile) {
        try {
            String data = readFileText(xpkFile);
            if (data == null) {
                return null;
            } else {
                JSONObject json = new JSONObject(data);
                Iterator<String> iterator = json.keys();
                Map<String, String> map = new HashMap<>();

                while (iterator.hasNext()) {
                    // A JSONException on any key makes the whole read return null rather than a
                    // partial map.
                    String key = iterator.next().toString();
                    map.put(key, json.getString(key));
                }

                return map;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ChannelInfo readChannelInfo(File xpkFile) {
        Map<String, String> map = readChannelMap(xpkFile);
        if (map == null) {
            return null;
        } else {
            // The channel key is taken out so the map given to ChannelInfo carries only the other
            // entries; channel is null when the key is absent.
            String channel = map.get(CHANNEL_KEY);
            map.remove(CHANNEL_KEY);
            return new ChannelInfo(channel, map);
        }
    }

}
