/*
 * Uploads stored stat events for a time window in batches. uploadReport checks the window, the
 * network state and ApiConfig, then uses the static timestampCache to allow one pass per window
 * every ten minutes. It reads keys from a ResultSink, pages events 400 at a time through
 * queryBatch, and groups consecutive events that share a timestamp into a JSONArray. Each group
 * goes to flushBatch, and when that succeeds the group's events go to sendBatch. Exceptions inside
 * the try block are swallowed.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.apm.internal.ApmDelegate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class ReportUploader {

    /**
     * Static, so the ten-minute throttle is shared by every ReportUploader instance.
     */
    public static final ConcurrentHashMap<String, Timestamp> timestampCache = new ConcurrentHashMap<>();
    public Context context;

    /**
     * Keeps the context from AppContextHelper; with a null argument the field stays null.
     */
    public ReportUploader(Context context) {
        if (context != null) {
            this.context = AppContextHelper.getAppContext(context);
        }
    }


    /**
     * Delegates to uploadReport with the same arguments.
     */
    public void upload(long startTime, long endTime, boolean wifiOnly, List<String> configKeys) {
        uploadReport(startTime, endTime, wifiOnly, configKeys);
    }

    public void uploadReport(final long startTime, final long endTime, boolean wifiOnly, List<String> configKeys) {
        // Rejects non-positive bounds or an inverted window; for example, start 200 and end 100
        // returns at once.
        if (startTime <= 0 || endTime <= 0 || endTime < startTime) return;
        // With wifiOnly set, a non-WiFi connection skips the upload; any connection must be
        // available.
        if (wifiOnly && !DeviceStateChecker.isWifiConnected(context)) return;
        if (!DeviceStateChecker.isNetworkAvailable(context)) return;
        if (!ApiConfig.isEnabled()) return;

        final long now = System.currentTimeMillis();
        // The two longs are joined with a separator, so start 100 and end 200 give a key
        // beginning "100,200"; each window has its own entry.
        String cacheKey = startTime + "," + endTime + (AlogStats.isEmpty(null) ? "" : TextUtils.join(",", (Iterable) null));
        Timestamp timestamp = TextUtils.isEmpty(cacheKey) ? null : timestampCache.containsKey(cacheKey) ? timestampCache.get(cacheKey) : null;
        if (timestamp == null) {
            if (TextUtils.isEmpty(cacheKey)) return;
            timestamp = new Timestamp(cacheKey, 0L);
            timestampCache.put(cacheKey, timestamp);
        }
        // A window seen less than 600000 ms ago is skipped; a new entry starts at time 0, so its
        // first call passes.
        if (now - timestamp.time < 10 * 60 * 1000L) return;
        // Stamped before the upload runs, so a failing upload still blocks this window for ten
        // minutes.
        timestamp.time = now;

        final List<String> paramList = ResultSink.pending;
        final ResultSink resultSink = ResultSink.holder.instance;
        ApmDelegate.d config = null;
        if (!config.search.d) return;

        try {
            // Maps each key from resultSink.keys to the values loadValues returns, which serve as
            // the uuid filter for queryBatch.
            HashMap<String, List<String>> allUuids = new HashMap<>(2);
            if (!AlogStats.isEmpty(null)) {
                throw new NullPointerException();
            }
            List<String> localKeys = resultSink.keys;
            // A null key list ends the upload with nothing sent.
            if (localKeys == null) return;
            for (String key : localKeys) {
                allUuids.put(key, ResultSink.loadValues(key));
            }
            // the offset is reset for each key
            int offset = 0;
            for (Map.Entry<String, List<String>> entry : allUuids.entrySet()) {
                offset = 0;
                final List<String > uuidsList = entry.getValue();
                final String configKey = entry.getKey();
                while (true) {
                    // Fetches up to 400 events from the offset, limited to the window and this
                    // key's uuid list.
                    List<StatEvent> statEvents = resultSink.queryBatch(startTime, endTime, uuidsList, offset, 400);
                    int size = 0;
                    JSONArray obj = null;
                    if (!AlogStats.isEmpty(statEvents)) {
                        size = statEvents.size();
                        obj = new JSONArray();
                        LinkedList<StatEvent> deleteSeqList = new LinkedList<>();
                        long lastTimestamp = -1L;
                        // A group is flushed only when the timestamp changes, so the last group is
                        // sent after this loop.
                        for (StatEvent statEvent : statEvents) {
                            try {
                                // -1 means no group is open yet; the first event sets the group's
                                // timestamp.
                                if (lastTimestamp == -1L) {
                                    lastTimestamp = statEvent.timestamp;
                                } else if (statEvent.timestamp != lastTimestamp) {
                                    // On a failed flush the list is cleared without removal, so
                                    // those events stay stored.
                                    if (resultSink.flushBatch(configKey, obj, null, lastTimestamp, true, false)) {
                                        ResultSink.sendBatch(deleteSeqList);
                                    }
                                    deleteSeqList.clear();
                                    // The event that closed the previous group opens the next one
                                    // with a fresh array.
                                    lastTimestamp = statEvent.timestamp;
                                    obj = new JSONArray();
                                }

                                long seq = statEvent.seq;
                                // The event and its payload are added together, so the removal
                                // list matches the array being flushed.
                                deleteSeqList.add(statEvent);
                                obj.put(statEvent.payload);
                            } catch (Exception ignore) {
                            }
                        }
                        // sent events are removed, so the offset only moves past a batch that stays
                        if (!(resultSink.flushBatch(configKey, obj, null, lastTimestamp, true, false) && ResultSink.sendBatch(deleteSeqList) > 0)) {
                            offset += 400;
                        }
                    }
                    // A short page, for example 250 events or none, means the query is exhausted;
                    // a full page of 400 fetches again.
                    if (size != 400) break;
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
