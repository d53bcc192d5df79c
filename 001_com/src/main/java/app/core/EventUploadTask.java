/*
 * Drains the logs queued on an ApmLogger and uploads them as one JSON batch. The pending list is
 * copied out and reset under ApmLogger.lock. Each entry's content is then parsed into a "data"
 * array, the cached header is added under "header", and the body is posted gzip-compressed to the
 * URL in ApmLogger.tag. A failure with a status from 500 to 600 is recorded on the logger.
 */
package app.core;

import apm.net.upload.transport.http.common.CompressType;
import apm.net.upload.transport.http.common.HttpResponseException;

import com.bytedance.apm.internal.ApmDelegate;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventUploadTask implements Runnable {

    public final ApmLogger apmLogger;

    public EventUploadTask(ApmLogger apmLogger) {
        this.apmLogger = apmLogger;
    }

    @Override
    public void run() {
        try {
            final LinkedList<StringPair> list = new LinkedList<>();
            // Taking and clearing the batch under the shared lock lets new logs start a fresh
            // batch while this one is parsed and sent without holding the lock.
            synchronized (ApmLogger.lock) {
                list.addAll(apmLogger.pendingLogs);
                apmLogger.pendingLogs.clear();
                apmLogger.pendingCount = 0;
            }
            if (list.isEmpty()) {
                return;
            }
            //构造ApmLogger的json
            final JSONObject obj = new JSONObject();
            final JSONArray array = new JSONArray();
            while (true) {
                if (list.isEmpty()) {
                    break;
                }
                final StringPair poll = list.poll();
                if (poll != null) {
                    // If a content string is not a JSON object, parsing throws here and the outer
                    // catch drops the whole batch, which is already gone from pendingLogs.
                    array.put(new JSONObject(poll.content));
                }
            }
            obj.put("data", array);
            // The header is built once and reused by later uploads through the same logger.
            if (apmLogger.pendingJson == null) {
                apmLogger.pendingJson = ApiConfig.getHeader();
            }
            obj.put("header", apmLogger.pendingJson);
            final String url = ApmLogger.tag;
            final String body = obj.toString();
            try {
                // When ApmDelegate.d.search.b is false, the built batch is discarded without being
                // sent.
                if (ApmDelegate.d.search.b) {
                    ApmHttpClient.postData(ApmHttpClient.buildUrl(url, ApiConfig.getQueryParams()), body.getBytes(),
                            CompressType.GZIP, "application/json; charset=utf-8", true);
                }
            } catch (Throwable e) {
                // Non-HTTP failures keep -1, so a 503 marks a server error, but a 404 or a network
                // exception does not.
                int statusCode = -1;
                if (e instanceof HttpResponseException) {
                    statusCode = ((HttpResponseException) e).statusCode;
                }
                // remember server-side failures so uploads can back off
                if (statusCode >= 500 && statusCode <= 600) {
                    apmLogger.serverErrorTime = System.currentTimeMillis();
                    apmLogger.serverError = true;
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }
}
