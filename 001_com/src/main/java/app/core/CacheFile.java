/*
 * Contract for a cache file whose content is loaded and saved as one string.
 */
package app.core;

public interface CacheFile {

  void close();

  long getLastModifyTime();

  boolean hasEntry(String key);

  boolean isReady();

  boolean isOpen();

  String load();

  boolean save(String content);

  boolean exists();
}
