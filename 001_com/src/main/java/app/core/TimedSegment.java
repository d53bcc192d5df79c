/*
 * Plain holder pairing a text with a start and end time.
 */
package app.core;

public class TimedSegment {
    public long startTime;
    public long endTime;
    public String text;
}
