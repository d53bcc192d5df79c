package app.volley;

/**
 * Receives both the queued notice and the final result of a request.
 */
public interface ResultCallback {
    /**
     * Called with a null result and isImmediate true when a request is first queued,
     * and with the result (null on error) and isImmediate false once it completes.
     */
    void onResult(Object o, boolean isImmediate);
}
