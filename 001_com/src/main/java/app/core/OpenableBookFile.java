package app.core;

/**
 * Contract describing a book file through its paths, type code and format flags.
 */
public interface OpenableBookFile {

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
