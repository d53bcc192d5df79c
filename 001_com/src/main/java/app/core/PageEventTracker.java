/*
 * Both methods pack five page and resource fields into a new ArrayMap under fixed snake_case keys
 * and pass it to BEvent: showPageEvent as a show event, trackClick as a click event, each with a
 * true flag and a null last argument.
 */
package app.core;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

public class PageEventTracker {
    public static void showPageEvent(String page_type, String page_name, String page_key, String cli_res_type, String cli_res_id) {
        // A fresh map per call; a null argument is stored as a null value, which ArrayMap accepts.
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", page_type);
        map.put("page_name", page_name);
        map.put("page_key", page_key);
        map.put("cli_res_type", cli_res_type);
        map.put("cli_res_id", cli_res_id);
        BEvent.showEvent(map, true, null);
    }

    public static void trackClick(String page_type, String page_name, String page_key, String cli_res_type, String cli_res_id) {
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", page_type);
        map.put("page_name", page_name);
        map.put("page_key", page_key);
        map.put("cli_res_type", cli_res_type);
        map.put("cli_res_id", cli_res_id);
        BEvent.clickEvent(map, true, null);
    }
}
