package com.torbedor.iReader.JNI.parser;

/** A chapter of a serialized EPUB book, with the files it is made of and their words and sizes. */
public class NormeZaChapterItem extends EBK3ChapterItem {
    public String mChapFiles;
    public String mChapWords;
    public String mChapSizes;

    public NormeZaChapterItem(String name, int index) {
        super(name, index);
    }
}
