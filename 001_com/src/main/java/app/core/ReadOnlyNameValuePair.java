/*
 * Read-only pair exposing a name and a value as strings.
 */
package app.core;

public interface ReadOnlyNameValuePair {

    String getName();

    String getValue();

}
