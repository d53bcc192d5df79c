package app.core;

/**
 * Read-only pair of a name and a value.
 */
public interface NameValuePair2 {

    String getName();

    String getValue();

}
