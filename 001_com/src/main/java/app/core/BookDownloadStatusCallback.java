package app.core;

import org.json.JSONObject;

/** Told each download status change of a book ({bookId, status}). */
public interface BookDownloadStatusCallback {
    void onDownloadStatus(JSONObject status);
}
