package app.core;

/** A book search result found by its ISBN (data_type 2). */
public class IsbnBookInfo extends DetectResult {
    public String author;
    public String description;
    public String isbn;
    public String publisher;
    public String score;
}
