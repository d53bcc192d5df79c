/*
 * Plain mutable holder for one recommendation group of books, each with name, cover and action
 * strings.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import java.util.ArrayList;

public class BookshelfRecommendData {
    public String id;
    public String title;
    public String desc;
    /**
     * Starts null, since nothing here creates the list.
     */
    public ArrayList<Book> books;

    public static class Book {
        public String name;
        public String cover;
        public String action;
    }

}
