package app.core;

public class SegmentKey {
    public int slot;
    public String content;
    public long timestamp;

    /**
     * Only content and the 120000-wide bucket of timestamp feed the hash; slot does not.
     */
    @Override
    public int hashCode() {
        return (content + "" + (timestamp / 120000)).hashCode();
    }
}
