package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * The cloud keys of a book, its bookmarks and highlights, as CloudUtil builds them.
 */
public class CloudKeys {

    public static String getBookKey(BookItem bookItem) {
        return CloudUtil.getBookIdentifier(bookItem);
    }

    public static String getBookMarkKey(String bookKey, String position) {
        return CloudUtil.concatTwo(bookKey, position);
    }

    public static String getHighLightKey(String bookKey, String positionS, String positionE) {
        return CloudUtil.concatThree(bookKey, positionS, positionE);
    }
}
