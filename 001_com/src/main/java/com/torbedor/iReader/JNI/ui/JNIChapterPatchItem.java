package com.torbedor.iReader.JNI.ui;

/** An html block the core lays out at the end of a chapter. */
public class JNIChapterPatchItem {
    public String id;
    public String href;
    public byte[] htmlData;

    public JNIChapterPatchItem(String id, String href, byte[] htmlData) {
        this.id = id;
        this.href = href;
        this.htmlData = htmlData;
    }
}
