/*
 * Bundles an app name, package name and expiry time with a payload into a compact JSON string.
 */
package app.core;

import org.json.JSONObject;

@Deprecated
public class SignedPayload {

    public String app;

    public String pkg;

    public long expireTime;

    public int sn;

    /**
     * 创建实例。
     */
    public SignedPayload(String app, String pkg) {
        this.app = app;
        this.pkg = pkg;
        // Expiry is the creation time in milliseconds plus NetDiagConstants.CACHED_TIMESTAMP.
        this.expireTime = System.currentTimeMillis() + NetDiagConstants.CACHED_TIMESTAMP;
    }

    /**
     * 转换成 JSON 文本，失败时返回空串。
     */
    public String toJson(String payload) {
        // Keys s, sn, a, p and d hold payload, sn, app, pkg and expireTime; any failure gives "".
        try {
            JSONObject json = new JSONObject();
            json.put("s", payload);
            json.put("sn", sn);
            json.put("a", app);
            json.put("p", pkg);
            json.put("d", expireTime);
            return json.toString();
        } catch (Exception e) {
        }
        return "";
    }

}
