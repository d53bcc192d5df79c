/*
 * Declares two ways to write string pairs and an availability check.
 */
package app.core;

public interface KeyValueStore {

	void put(String key, String value);
	
	void store(String key, String value);
	
	boolean isAvailable();
}
