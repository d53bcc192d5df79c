/*
 * Builds path strings for DRM and serialized EPUB book files by concatenating a directory from
 * PATH with the book id, a part number or chapter order, and a fixed extension.
 */
package app.core;

import com.torbedor.iReader.app.PATH;

import java.io.File;

public class DrmPaths {
  public static final int TYPE_NONE        = 0;
  public static final int TYPE_DRM_DIR     = 1;
  public static final int TYPE_DRM_NEXT    = 2;
  public static final int TYPE_EPUB_NEXT   = 3;
  public static final int TYPE_EPUB_CHAPTER= 4;
  public static final int TYPE_EPUB_PART   = 5;

  public static final String getDrmFilePath(int bookId) {
    return PATH.getDRMDir() + bookId + ".zyesn";
  }

  public static final String getDrmPartPath(int bookId, int part) {
    return PATH.getDRMDir() + bookId + "_" + part + ".zyesn";
  }

  public static final String getEpubNextPath(int bookId, int order) {
    // Chapter files sit in a subdirectory named after the extension inside the book's serialized
    // directory; for order 3 the path ends in .zyesnext/3.zyesnext.
    return PATH.getSerializedEpubBookDir(bookId) + ".zyesnext" + File.separator + order
        + ".zyesnext";
  }

  public static final String getNextChapterPath(int bookId, int order) {
    return getNextDirPath(bookId) + order + ".zyesnext";
  }

  public static final String getEpubChapterPath(int bookId, int order) {
    return PATH.getSerializedEpubBookDir(bookId) + ".zyesn" + File.separator + order + ".zyesn";
  }

  public static final String getDrmNextPath(int bookId) {
    return PATH.getDRMDir() + bookId + ".zyesnext";
  }

  /**
   * Ends with a separator so getNextChapterPath can append the file name directly; getDrmNextPath
   * builds the same path without the trailing separator.
   */
  public static final String getNextDirPath(int bookId) {
    return PATH.getDRMDir() + bookId + ".zyesnext" + File.separator;
  }
}
