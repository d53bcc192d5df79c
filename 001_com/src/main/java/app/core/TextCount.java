package app.core;

/**
 * A plain holder. Count starts at 0 and message at null until assigned.
 */
public class TextCount {

    public String message;
    public int count;

}
