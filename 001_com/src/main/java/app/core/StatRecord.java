/*
 * Plain holder of a book id, chapter, name, code and count.
 */
package app.core;

public class StatRecord {

    public String bookId;

    public int chapter;

    public String name;

    public int code;

    public int count;

}
