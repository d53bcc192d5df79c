/*
 * Holds a string key paired with an integer count, both public and mutable.
 */
package app.core;

public class KeyRecord {
	public String key;
	public int count;
	public KeyRecord() {

	}
}
