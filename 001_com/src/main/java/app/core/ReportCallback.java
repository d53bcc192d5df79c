/*
 * Receives a report's start, then its outcome, error details, correlation id and cache flags.
 */
package app.core;

public interface ReportCallback {
    void onStart();

    void onReport(boolean success, String origin, int errorCode, String errorMessage,
                  String correlationId, boolean fromCache, boolean wasSaved);
}
