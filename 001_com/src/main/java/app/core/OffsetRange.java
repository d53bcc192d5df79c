package app.core;

/**
 * Plain mutable holder; nothing here ties count to the start..end span.
 */
public class OffsetRange {
	public long start;
	public long end;
	public int count;
}
