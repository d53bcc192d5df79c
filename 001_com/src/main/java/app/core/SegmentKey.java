package app.core;

public class SegmentKey {
    public int slot;
    public String label;
    public long timeBucket;

    /**
     * Only label and the 120000-wide bucket of timeBucket feed the hash; slot does not.
     */
    @Override
    public int hashCode() {
        return (label + "" + (timeBucket / 120000)).hashCode();
    }
}
