/*
 * Mutable upload limits and run state. It starts disabled, idle and unpaused, and its byte caps
 * are derived from ByteUnit multipliers.
 */
package app.core;

import org.json.JSONObject;

public class UploadLimits {
    public boolean enabled;
    public long maxFileSizeBytes;
    public long maxBatchBytes;
    public double sampleRatio;
    public double limitKbRatio;
    public long lastSentTime;
    public boolean isRunning;
    public boolean isPaused;
    public JSONObject extra = null;

    public UploadLimits() {
        enabled = false;
        maxFileSizeBytes = 500L * ByteUnit.MB.toBytes();
        maxBatchBytes = 500L * ByteUnit.MB.toBytes();
        // Both ratios are stored as doubles that are byte counts scaled by ByteUnit, not as
        // fractions.
        sampleRatio = 10.0D * ByteUnit.MB.toBytes();
        limitKbRatio = 100.0D * ByteUnit.KB.toBytes();
        lastSentTime = 0L;
        isRunning = false;
        isPaused = false;
    }
}
