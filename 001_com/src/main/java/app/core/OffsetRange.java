package app.core;

/**
 * A cloud-backup mark version: the mark's id, its time (or style) and how many marks share the anchor.
 */
public class OffsetRange {
	public long id;
	public long time;
	public int count;
}
