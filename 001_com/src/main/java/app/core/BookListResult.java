package app.core;

import com.torbedor.iReader.JNI.core;

import java.util.List;

/** The server's list of the user's bought and reserved books, with its tip line. */
public class BookListResult {
    public String tipMessage;
    public List<Book> books;

    /** One book of the list; isShelf when it is on the cloud shelf. */
    public static class Book extends CloudShelfItem {
        public String id;
        public String name;
        public String author;
        public String picUrl;
        public String createTime;
        public String isbn;
        public String bookUrl;
        public String buyUrl;
        public String bottom;
        public boolean isShelf;
        /** The reservation's id (sent to delete it) and the discount-buy button text. */
        public String reserveId;
        public String buyText;
        /** The pendant shown on the row; cleared once the book is on the shelf. */
        public String pendantMap;
        public String pendantName;

        @Override
        public String getBookName() {
            return name;
        }

        @Override
        public String getBookId() {
            return id;
        }

        @Override
        public String getPinYin() {
            return core.getPinYinStr(name);
        }
    }
}
