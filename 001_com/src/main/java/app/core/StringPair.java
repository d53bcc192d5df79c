/*
 * Mutable holder of two public strings, either of which may be null.
 */
package app.core;

public class StringPair {
    public String first;
    public String second;
    public StringPair(String first, String second)
    {
        this.first=first;
        this.second=second;
    }
}
