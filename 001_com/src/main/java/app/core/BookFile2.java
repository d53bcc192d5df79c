package app.core;

/**
 * Exposes existence, paths and readability together with an int book type.
 */
public interface BookFile2 {

  boolean exists();

  boolean isDirectory();

  String getAbsolutePath();

  int getBookType();

  String getFullPath();

  boolean isLocal();

  boolean isReadable();
}
