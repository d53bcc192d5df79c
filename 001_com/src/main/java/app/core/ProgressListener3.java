package app.core;

public interface ProgressListener3 {

    /**
     * Reports progress for item; isComplete tells whether it has finished.
     */
    void onEventProgress(DisplayItem item, boolean isComplete);

}
