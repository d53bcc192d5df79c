/*
 * Rewrites a log object in place: for every object in its "list" array, each element of that
 * object's "data" array is replaced by a wrapper. The wrapper holds the element under "payload"
 * and its "service" value under "log_type". The same object is returned even when a missing key
 * throws JSONException, which is printed and leaves earlier entries already rewritten.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadWrapper implements JsonTransformer {

    public PayloadWrapper(ContentFactory contentFactory) {
    }

    @Override
    public JSONObject transform(JSONObject log) {
        try {
            JSONArray jsonArray = log.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0, h = jsonArray.length(); i < h; i++) {
                    JSONObject pitem = jsonArray.optJSONObject(i);
                    JSONArray data = pitem.getJSONArray("data");
                    JSONArray cdata = new JSONArray();
                    if (data != null && data.length() > 0) {
                        for (int j = 0, k = data.length(); j < k; j++) {
                            JSONObject item = data.optJSONObject(j);
                            JSONObject wrapper = new JSONObject();
                            // E.g. {"service":"x"} becomes
                            // {"payload":{"service":"x"},"log_type":"x"}; an empty data array is
                            // replaced by a new empty one.
                            wrapper.put("payload", item);
                            wrapper.put("log_type", item.opt("service"));
                            cdata.put(wrapper);
                        }
                    }
                    pitem.put("data", cdata);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return log;
    }

}
