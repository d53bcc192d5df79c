package app.core;

/**
 * Download status codes: cancelled (5), status changed (4), started (3) and progress (1); there is
 * no 2.
 */
public interface FileDownloadStatusCallback {
    int STATUS_CANCELLED = 5;
    int STATUS_CHANGED = 4;
    int STATUS_STARTED = 3;
    int STATUS_PROGRESS = 1;

    void onResult(ThemeItem themeParsedResult, int code);
}
