/*
 * Declares one callback taking a string and a JSONObject, returning boolean.
 */
package app.core;

import org.json.JSONObject;

public interface JsonHandler {
    boolean handle(String str, JSONObject jSONObject);
}
