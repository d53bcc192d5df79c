/*
 * Tests whether a JSON id, an integer entry and a JSON occurrence together meet a condition.
 */
package app.core;

import org.json.JSONObject;

public interface JsonCondition {
    boolean matches(JSONObject id, int entry, JSONObject occurrence);
}
