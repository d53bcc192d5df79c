package app.core;

import org.json.JSONObject;

/**
 * A single method, so a lambda can implement it.
 */
public interface JsonCallback5 {

  void onResult(JSONObject result);
}
