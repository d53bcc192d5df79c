package app.core;

/**
 * Exposes existence, paths and readability together with an int book type.
 */
public interface BookFile2 {

  boolean exists();

  String getAbsolutePath();

  int getBookType();

  String getFullPath();

  boolean isLocal();

  boolean isChm();

  boolean isHtml();

  boolean isDirectory();

  boolean isReadable();
}
