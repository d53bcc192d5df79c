package app.core;

/** Records the shelf row id of the book the reader has opened. */
public class OpenBookRecorder {
    private static final OpenBookRecorder INSTANCE = new OpenBookRecorder();

    private long openBookId = -1;

    public static OpenBookRecorder getInstance() {
        return INSTANCE;
    }

    public void setOpenBookId(long openBookId) {
        this.openBookId = openBookId;
    }
}
