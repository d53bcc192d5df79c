/*
 * Immutable name and value pair; the constructor rejects a null name with
 * IllegalArgumentException, while the value may be null.
 */
package app.core;

public class NameValuePair implements ReadOnlyNameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
