package com.torbedor.iReader.JNI.ui;

/** Asked by the core for the items it lays out at the end of a chapter. */
public interface JNIChapterPatchLoadCallback {
    JNIAdItem[] loadChapterFooterAdItem(int chapIndex);
}
