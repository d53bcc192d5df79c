package com.torbedor.iReader.read.Book;

/**
 * The book base as the readers name it. create opens a file as AbstractBook.create does and
 * gives null for a book of another base.
 */
public abstract class BookBase extends AbstractBook {

    public BookBase(String bookFile) {
        super(bookFile);
    }

    public static BookBase create(String bookFile) {
        AbstractBook book = AbstractBook.create(bookFile);
        return book instanceof BookBase ? (BookBase) book : null;
    }
}
