/*
 * Wraps raw bytes; toString decodes them as a JSON object and re-serializes it, giving an empty
 * string for null or invalid data.
 */
package app.core;

import org.json.JSONObject;

public class JsonPayload {
    public byte[] data;

    public JsonPayload(byte[] bytes) {
        data = bytes;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            result = new JSONObject(new String(data)).toString();
        } catch (Exception e) {
        }
        return result;
    }
}
