package com.torbedor.iReader.JNI.engine;

import java.util.ArrayList;
import java.util.List;

/** The images of one gallery of the book, with the main and sub title of each, filled by the core. */
public class JNIGalleryImageInfo {
    private final List<String> mImages = new ArrayList<String>();
    private final List<String> mMainTitles = new ArrayList<String>();
    private final List<String> mSubTitles = new ArrayList<String>();

    public List<String> getGalleryImages() {
        return mImages;
    }

    public List<String> getGalleryMainTitles() {
        return mMainTitles;
    }

    public List<String> getGallerySubTitles() {
        return mSubTitles;
    }
}
