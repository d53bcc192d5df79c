/*
 * Holds a request's identity fields and a map of extra parameters; each getter taking a boolean
 * returns the raw value or its UTF-8 URL-encoded form. toJson turns the extra map into one JSON
 * object string, clone gives a copy whose map is separate from the original, and isValid checks
 * that context, appId, token and secret are all set.
 */
package app.params;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams implements Cloneable {

    public String appId = "";
    public String platform = "";
    public String token = "";
    public String secret = "";
    public String deviceId = "";
    public String version = "";
    public String pkgName = "";
    public Context context;
    /**
     * HashMap order is unspecified, so toJson may emit keys in any order.
     */
    public HashMap<String, String> params = new HashMap();

    public RequestParams() {
    }

    /**
     * URL-encodes as UTF-8, e.g. "a b&c" becomes "a+b%26c"; an encoding failure yields an empty
     * string.
     */
    private String encode(String paramString) {
        try {
            String str = URLEncoder.encode(paramString, "utf-8");
            return str;
        } catch (UnsupportedEncodingException e1) {
            return "";
        }
    }

    public void putParam(String param, String value) {
        params.put(param, value);
    }

    public String getAppId(boolean encode) {
        if (encode) {
            return encode(appId);
        }
        return appId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * super.clone copies fields shallowly, so the map is rebuilt to keep putParam on the copy from
     * changing the original; the strings and context stay shared.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
            RequestParams params = (RequestParams) o;
            HashMap map = new HashMap();
            for (Map.Entry e : params.params.entrySet()) {
                map.put(e.getKey(), e.getValue());
            }
            params.params = map;
        } catch (CloneNotSupportedException ex) {
        }
        return o;
    }

    /**
     * An empty map gives "" rather than "{}", and any put failure discards the whole result as "".
     * Encoded, {"k":"v"} becomes %7B%22k%22%3A%22v%22%7D.
     */
    public String toJson(boolean encode) {
        if (params.isEmpty()) {
            return "";
        }
        JSONObject obj = new JSONObject();
        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry e = (Map.Entry) iterator.next();
            try {
                obj.put((String) e.getKey(), e.getValue());
            } catch (JSONException ex) {
                return "";
            }
        }

        if (encode) {
            return encode(obj.toString());
        }
        return obj.toString();
    }

    public String getToken(boolean encode) {
        if (encode) {
            return encode(token);
        }
        return token;
    }

    public String getDeviceId(boolean encode) {
        if (encode) {
            return encode(deviceId);
        }
        return deviceId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getPlatform(boolean encode) {
        if (encode) {
            return encode(platform);
        }
        return platform;
    }

    public String getVersion(boolean encode) {
        if (encode) {
            return encode(version);
        }
        return version;
    }

    public String getSecret(boolean encode) {
        if (encode) {
            return encode(secret);
        }
        return secret;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Keeps the application context so that a short-lived Context, such as an Activity, is not
     * held.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * deviceId, version, platform and pkgName are not required.
     */
    public boolean isValid() {
        return context != null
                && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(secret);
    }
}
