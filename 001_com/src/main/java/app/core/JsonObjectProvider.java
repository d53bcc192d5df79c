package app.core;

import org.json.JSONObject;

public interface JsonObjectProvider {
    JSONObject getJSONObject();
}
