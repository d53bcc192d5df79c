/*
 * Mutable pair of an int id and a name; toString returns only the name, so anything that displays
 * the object shows the name.
 */
package app.core;

public class IdName {
    public int id;
    public String name;

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
