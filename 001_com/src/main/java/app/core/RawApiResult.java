/*
 * Plain holder for one API call's result: host, port and path, raw body, parsed JSON, code,
 * message, headers and a state value.
 */
package app.core;

import java.util.Map;

import org.json.JSONObject;

public class RawApiResult {
    public int state;
    public JSONObject json;
    public String host;
    public String path;
    public String body;
    public int code;
    public String message;
    public Map<String,String> headers;
    public int port;

}
