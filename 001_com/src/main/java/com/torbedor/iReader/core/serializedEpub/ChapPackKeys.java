package com.torbedor.iReader.core.serializedEpub;

/**
 * The chap-pack task keys under the names the chapter panel uses.
 */
public class ChapPackKeys {

    public static String downloadKey(String bookId) {
        return SerializedEpubHelper.chapPackTask1Key(bookId);
    }

    public static String orderKey(String bookId) {
        return SerializedEpubHelper.chapPackTask2Key(bookId);
    }
}
