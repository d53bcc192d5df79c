/*
 * Receives progress events for a display item, with a flag marking completion.
 */
package app.core;

public interface PackDownloadProgressListener {

    void onEventProgress(DisplayItem item, boolean isComplete);

}
