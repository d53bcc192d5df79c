/*
 * Mutable pair of a name string and an integer count, exposed as public fields.
 */
package app.core;

public class NameCount {
    public String name;
    public int count;

    public NameCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
