package app.core;

import com.torbedor.iReader.duration.DurationManager;

/**
 * The reading session of the reader: when the reader closes its book the session ends and the
 * reading time counted in it is reported, as every reader does on close.
 */
public class ReadSessionManager {
    private static final ReadSessionManager INSTANCE = new ReadSessionManager();

    public static ReadSessionManager getInstance() {
        return INSTANCE;
    }

    public void endSession() {
        DurationManager.onReaderClose();
    }
}
