/*
 * Mutable record of public numeric and flag fields with no behavior.
 */
package app.core;

public class Metrics {
    public int bookId;
    public int chapterId;
    public double ratio;
    public boolean enabled;
    public int retryCount;
    public int limit;

    public int threshold;
}
