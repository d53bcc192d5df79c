/*
 * Maps one JSONObject to another through a single transform method.
 */
package app.core;

import org.json.JSONObject;

public interface JsonTransformer {

    JSONObject transform(JSONObject original);
}
