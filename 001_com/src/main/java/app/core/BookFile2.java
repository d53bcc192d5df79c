package app.core;

/**
 * Exposes paths and locality together with an int book type.
 */
public interface BookFile2 {

  String getAbsolutePath();

  int getBookType();

  String getFullPath();

  boolean isLocal();

  boolean isChm();

  boolean isHtml();

  boolean isDirectory();

}
