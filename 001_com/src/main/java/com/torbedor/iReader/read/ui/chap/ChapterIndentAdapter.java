package com.torbedor.iReader.read.ui.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.read.Book.AbstractBook;

import java.util.List;

/**
 * The flat chapter list of the chapter panel, under the name the panel uses.
 */
public class ChapterIndentAdapter extends ChapterListAdapter {

    public ChapterIndentAdapter(List list, ChapterItem chapterItem, int color, AbstractBook book) {
        super(list, chapterItem, color, book);
    }
}
