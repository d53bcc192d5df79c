package app.core;

import com.torbedor.iReader.cartoon.CartoonChapter;

import java.util.List;

public interface CartoonChapterList {

    void addAll(List<CartoonChapter.Page> child);

    List<CartoonChapter.Page> getData();

    void clearData();

    void setData(List<CartoonChapter.Page> list);

    void insertData(List<CartoonChapter.Page> tempList);

    int getFirstChapterId();

    int getLastChapterId();

    int getSize();

    CartoonChapter.Page get(int index);

    int indexOf(int chapterId, int pageId);

    /**
     * The int extremes, so every chapter id lies within MIN_ID..MAX_ID.
     */
    int MIN_ID = Integer.MIN_VALUE;
    int MAX_ID = Integer.MAX_VALUE;

    void releaseAll();

    /** Puts back the tail placeholder that clearData dropped. */
    void appendTail();

    void release();

    /**
     * Empties the list for another book or chapter: emptied, not [head, tail], since the reader takes a
     * loaded chapter as a first load only while the list is empty.
     */
    default void clear() {
        releaseAll();
    }

    void reset();
}
