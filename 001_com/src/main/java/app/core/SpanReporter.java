package app.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns recorded spans into JSON objects for a report, then forgets the ones it sent. Spans live
 * in a shared concurrent map keyed by name. report copies that map first, so spans added while it
 * runs are kept for a later call.
 */
public class SpanReporter {
    public static final ConcurrentHashMap<String, SpanRecord> spans = new ConcurrentHashMap<>(4);

    /**
     * Appends one object per recorded span to spansList. The "finally" block always removes the
     * spans that were read from spans, so they are dropped even after a JSONException.
     */
    public static void report(JSONArray spansList) {
        Map<String, SpanRecord> spansRecord = new HashMap<>(spans);
        try {
            if (spansRecord != null && !spansRecord.isEmpty()) {
                for (Map.Entry<String, SpanRecord> entry : spansRecord.entrySet()) {
                    String spanName = entry.getKey();
                    SpanRecord spanRecord = entry.getValue();
                    JSONObject spanObject = new JSONObject();
                    // A name such as "net#load" gives module_name "net" and span_name "load". A
                    // name without "#" sets only span_name, and one with two or more "#" sets
                    // neither field.
                    String[] splitName = spanName.split("#");
                    if (splitName.length == 2){
                        spanObject.put("module_name", splitName[0]);
                        spanObject.put("span_name", splitName[1]);
                    }else if (splitName.length == 1){
                        spanObject.put("span_name", splitName[0]);
                    }

                    spanObject.put("start", spanRecord.startTime);
                    spanObject.put("end", spanRecord.endTime);
                    spanObject.put("thread", spanRecord.thread);
                    spansList.put(spanObject);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            for (Map.Entry<String, SpanRecord> entry : spansRecord.entrySet()) {
                // Two-argument remove deletes only while the key still maps to the same record, so
                // a span replaced during the report stays for the next call.
                spans.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
