package app.core;

/**
 * Receives the JSON text a web page sends for a reorder (its "url" field names the page to open).
 */
public interface ReorderCallback {
    void onReorder(String json);
}
