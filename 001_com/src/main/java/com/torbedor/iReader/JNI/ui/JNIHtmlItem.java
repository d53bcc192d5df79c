package com.torbedor.iReader.JNI.ui;

/** An html page handed to the core: its path and its bytes. */
public class JNIHtmlItem {
    public String htmlPath;
    public byte[] htmlData;
}
