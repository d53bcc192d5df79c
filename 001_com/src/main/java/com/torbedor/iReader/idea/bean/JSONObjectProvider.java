/*
 * Lets a type turn itself into a JSONObject, which may throw JSONException.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONObjectProvider {
    public JSONObject getJSONObject() throws JSONException;

}
