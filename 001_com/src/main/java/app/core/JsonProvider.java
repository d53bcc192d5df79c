/*
 * Abstract base for objects that serialize themselves through toJson.
 */
package app.core;

import org.json.JSONObject;

public abstract class JsonProvider {
    public abstract JSONObject toJson();
}
