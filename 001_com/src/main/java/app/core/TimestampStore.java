/*
 * Declares reading and setting a long timestamp, a key, and touch.
 */
package app.core;

public interface TimestampStore {
	
	long getTimestamp();
	void setTimestamp(long value);

	String getKey();
	void touch(long timestamp);
}
