package app.core;

/**
 * A plain holder. Count starts at 0 and text at null until assigned.
 */
public class TextCount {

    public String text;
    public int count;

}
