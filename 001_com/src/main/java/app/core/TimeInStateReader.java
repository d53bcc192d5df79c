package app.core;

/**
 * Read frequencies and times in freq state
 */
public class TimeInStateReader extends BaseStatFile {
    /**
     * Defaults to this process's /proc/self/time_in_state file.
     */
    public TimeInStateReader() {
        this("/proc/self/time_in_state");
    }

    public TimeInStateReader(String filePath) {
        super(filePath);
    }
}
