/*
 * Builds and logs a stats JSON for each upload result and counts attempts in the caller's
 * one-element array. The callback and the exception report run only once a result succeeds or a
 * second result arrives.
 */
package app.core;

import com.bytedance.apm.alog.IALogActiveUploadCallback;

import org.json.JSONObject;

public class AlogUploadListener implements UploadManager.Callback {

    public final int[] counts;
    public final IALogActiveUploadCallback callback;

    public AlogUploadListener(int[] counts, IALogActiveUploadCallback callback) {
        this.counts = counts;
        this.callback = callback;
    }

    public void onResult(boolean success, int status, Exception error, JSONObject response) {
        final JSONObject vslaData = AlogStats.buildStats(success, status, error, response);
        AlogStats.logStats(vslaData.toString());
        counts[0] = counts[0] + 1;
        // A first failure is only logged. A success, or any result from the second on, reaches the
        // callback and the exception report.
        if (success || counts[0] >= 2) {

            if (this.callback != null) {
                this.callback.onCallback(success, vslaData);
            }

            if (error != null) {
                ApmEvents.Holder.INSTANCE.reportException(error, "apm_event_stats_alog_fail");
            }
        }
    }
}
