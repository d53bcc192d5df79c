package app.core;

/**
 * A reading position kept in the cloud for a book: where, when and on which device.
 */
public class ReadProgress {
    public String position;
    public long time;
    public String deviceName;
}
