/*
 * Merges string and JSON requests that share a key, sending only the first to the queue and
 * fanning its single answer out to every waiting callback. enqueue either appends to the existing
 * list for the key or creates the list, gives the first callback an immediate call, turns off
 * caching and queues the request. The response listeners call notifySuccess or notifyError with
 * the request string, which remove the list and pass the outcome to each entry through dispatch.
 * Errors reach callbacks only as a null result.
 */
package app.volley;

import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.base.Response;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

import app.network.Request;
import app.network.RequestQueue;

public class RequestBatcher {

    public RequestQueue requestQueue;

    public RequestBatcher(RequestQueue queue) {
        this.requestQueue = queue;
    }

    /**
     * Callbacks waiting per key; a key is present from the first enqueue until its result or error
     * arrives.
     */
    public final HashMap<String, LinkedList<BatchEntry>> pendingByKey =
            new HashMap<>();

    /**
     * Cancels each request recorded for the key, the sent one and those that only joined it; the
     * list stays in pendingByKey until a result or error removes it.
     */
    public void cancel(String key) {
        LinkedList<BatchEntry> requests = pendingByKey.get(key);
        if (requests != null && !requests.isEmpty()) {
            for (BatchEntry r : requests) {
                r.cancelRequest();
            }
        }
    }

    /**
     * The listeners key the completion by req, and enqueue keys the list by request.getCacheKey();
     * a callback is reached only when these keys are equal.
     */
    public void requestString(final String req, ResultCallback callback) {
        Request request =
                new DictPlugin(req,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                notifySuccess(req, response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                notifyError(req, error);
                            }
                        });

        enqueue(request, callback);
    }

    public void requestJson(final String req, ResultCallback callback) {
        Request request =
                new JsonRequest(req, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                notifySuccess(req, response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                notifyError(req, error);
                            }
                        });

        enqueue(request, callback);
    }

    /**
     * Only the first caller for a key sends a request. For example, three calls with the same key
     * produce one queued request, one immediate callback and three final callbacks.
     */
    private void enqueue(Request<?> request, ResultCallback callback) {
        String cacheKey = request.getCacheKey();
        LinkedList<BatchEntry> batchRequests = pendingByKey.get(cacheKey);
        BatchEntry batchEntry = new BatchEntry(request, callback);

        if (batchRequests != null) {
            // A joining entry gets no immediate callback; its own request object is never added to
            // the queue.
            batchRequests.add(batchEntry);
            return;
        }

        // The first caller is told the request is in progress with a null result and isImmediate
        // true.
        callback.onResult(null, true);

        if (batchRequests == null) {
            batchRequests = new LinkedList<>();
        }

        batchRequests.add(batchEntry);

        // Caching is turned off before the request is queued.
        request.setShouldCache(false);
        requestQueue.add(request);

        pendingByKey.put(cacheKey, batchRequests);
    }

    /** Called when the request for the given key fails. */
    private void notifyError(String key, ErrorVolley error) {
        // Removing the list before dispatch means callbacks that enqueue the same key again start
        // a new request rather than joining the finished one.
        LinkedList<BatchEntry> entries = pendingByKey.remove(key);
        if (entries != null && !entries.isEmpty()) {
            for (BatchEntry backRequest : entries) {
                backRequest.setResult(null);
                backRequest.setError(error);
                dispatch(backRequest);
            }
        }
        pendingByKey.remove(key);
    }

    /** Called when the request for the given key delivers a result. */
    private void notifySuccess(String key, Object response) {
        LinkedList<BatchEntry> entries = pendingByKey.remove(key);
        if (entries != null && !entries.isEmpty()) {
            for (BatchEntry backRequest : entries) {
                // The same response object is handed to every entry, so callbacks that change it
                // see each other's changes.
                backRequest.setResult(response);
                dispatch(backRequest);
            }
        }
        pendingByKey.remove(key);
    }

    /** Delivers the entry's result, or null on error, to its callback. */
    private void dispatch(BatchEntry entry) {
        if (entry == null) {
            return;
        }

        if (entry.getCallback() == null) {
            return;
        }

        if (entry.getError() != null) {
            entry.getCallback().onResult(null, false);
            return;
        }

        entry.getCallback().onResult(entry.getResult(), false);
    }

    /**
     * Pairs a request with its callback and records the outcome; error non-null makes dispatch
     * report null. The setters return the value they assign.
     */
    public class BatchEntry {
        public Request<?> request;
        public ResultCallback callback;
        public Object result;
        public ErrorVolley error;

        public BatchEntry(Request<?> request, ResultCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        private void cancelRequest() {
            request.cancel();
        }

        public Object getResult() {
            return result;
        }

        public Object setResult(Object result) {
            return this.result = result;
        }

        public ErrorVolley getError() {
            return error;
        }

        public ErrorVolley setError(ErrorVolley e) {
            return this.error = e;
        }

        public ResultCallback getCallback() {
            return callback;
        }
    }
}
