/*
 * Contract for an event and usage store: it records or saves events with JSON payloads, flushes or
 * clears them, and exposes BizUsage maps for all entries, for one event name, or grouped as
 * pending, failed, sent, processing or queued.
 */
package app.core;

import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

public interface EventStore {
    void flush();

    void recordEvent(String eventName, JSONObject retainIfExists);

    @Deprecated
    void recordJson(JSONObject incomingJson);

    long getSessionId();

    void saveEvent(long timestamp, String category,
                   String eventName, @Nullable String subject,
                   @Nullable JSONObject jsonObject1, @Nullable JSONObject jsonObject2);

    void removeEntry(String eventName);

    /**
     * Marked Nullable, unlike getEntries and getQueued, so callers must handle a null map here.
     */
    @Nullable
    Map<String, BizUsage> getAllEntries();

    Map<String, BizUsage> getEntries(String eventName);

    void setRate(double flushRate);

    void clear();

    @Nullable
    Map<String, BizUsage> getPending();

    void removeKey(String key);

    @Nullable
    Map<String, BizUsage> getFailed();

    @Nullable
    Map<String, BizUsage> getSent();

    @Nullable
    Map<String, BizUsage> getProcessing();

    Map<String, BizUsage> getQueued();

    void recordValue(double amount);
}
