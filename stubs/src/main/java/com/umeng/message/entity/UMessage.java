// Stand-in for the Umeng push message (com.umeng.message.entity.UMessage), read from the message JSON.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String msg_id;
    public String title;
    public String text;
    public String custom;
    private final JSONObject raw;

    public UMessage(JSONObject json) throws JSONException {
        raw = json;
        msg_id = json.optString("msg_id");
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = json;
        }
        title = body.optString("title");
        text = body.optString("text");
        custom = body.optString("custom");
    }

    public JSONObject getRaw() {
        return raw;
    }

    @Override
    public String toString() {
        return raw.toString();
    }
}
