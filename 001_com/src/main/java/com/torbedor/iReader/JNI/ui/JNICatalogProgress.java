package com.torbedor.iReader.JNI.ui;

/** A place in the book as a catalog index and the percent inside that catalog entry. */
public class JNICatalogProgress {
    public int catalogIndex;
    public float percent;

    public JNICatalogProgress(int catalogIndex, float percent) {
        this.catalogIndex = catalogIndex;
        this.percent = percent;
    }
}
