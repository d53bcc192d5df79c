package app.core;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject getJSONObject();
}
