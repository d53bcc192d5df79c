/*
 * Carries one logged service call (service, duration, timestamp, URI, IP, trace id, status,
 * extras) as an EventPayload and turns it into a JSONObject. The payload flags are fixed: always
 * enabled, never local, sampled or an error, with a null category and tag.
 */
package app.core;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class LogEvent implements EventPayload {
    public String service;
    public long duration;
    public String ip;
    public long timestamp;
    public String traceId;
    public String uri;
    public int status;
    public JSONObject extras;

    public LogEvent(String service, long duration, long timestamp, String uri, String ip, String traceId, int status, JSONObject extras) {
        this.service = service;
        this.duration = duration;
        this.timestamp = timestamp;
        this.uri = uri;
        this.ip = ip;
        this.traceId = traceId;
        this.status = status;
        // Null extras become an empty JSONObject, so the field is never null after construction.
        if (extras == null) {
            this.extras = new JSONObject();
        } else {
            this.extras = extras;
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public boolean isSampled() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    @Nullable
    public JSONObject toJson() {
        // An empty or null service yields null instead of JSON.
        if (TextUtils.isEmpty(this.service)) {
            return null;
        }
        try {
            JSONObject result = new JSONObject();
            // The service name is written under both log_type and service.
            result.put("log_type", this.service);
            result.put("service", this.service);
            result.put("duration", this.duration);
            result.put("uri", Uri.parse(this.uri));
            // The timestamp is left out unless it is positive, while trace_code is always written,
            // as an empty string when traceId is empty.
            if (this.timestamp > 0) {
                result.put("timestamp", this.timestamp);
            }
            result.put("status", this.status);
            if (!TextUtils.isEmpty(this.ip)) {
                result.put("ip", this.ip);
            }
            if (!TextUtils.isEmpty(this.traceId)) {
                result.put("trace_code", this.traceId);
            } else {
                result.put("trace_code", "");
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
