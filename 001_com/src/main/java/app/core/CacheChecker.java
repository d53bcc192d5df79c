/*
 * Declares one check of whether a cache is available for a key.
 */
package app.core;

public interface CacheChecker {
	
	public boolean isCacheAvailable(String key);
}
