package com.torbedor.iReader.read.ui.chap;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.AbstractBook;

import java.util.List;

/**
 * The bookmark list of the chapter panel, under the name the panel and the HTML reader use.
 */
public class BookmarkAdapter extends BookMarkListAdapter {

    public BookmarkAdapter(List list, int color, AbstractBook book, LayoutCore layoutCore) {
        super(list, color, book, layoutCore);
    }
}
