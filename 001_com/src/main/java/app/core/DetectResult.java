package app.core;

/**
 * Holds a name, a message and a code with no validation.
 */
public class DetectResult extends Placeholder {
    public String name;
    public String message;
    public int code;
    /** The found book, as the book search page lists it. */
    public String bookName;
    public String coverUrl;
    public int bookId;

    public DetectResult() {}
}
