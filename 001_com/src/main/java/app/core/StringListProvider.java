/*
 * A DataProvider that also supplies a list of string names.
 */
package app.core;

import java.util.List;

public interface StringListProvider extends DataProvider {
    List<String> names();
}
