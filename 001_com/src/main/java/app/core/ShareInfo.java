/*
 * Value object that copies a name, a JSON extra object and a source flag out of its nested Params
 * holder. The constructor goes through Params' static getters, and ignores the results of
 * getVersion, getPayload and getMeta. Those three return 0, null and null without reading params.
 */
package app.core;

import org.json.JSONObject;

public class ShareInfo {
    public String name;
    public JSONObject extra;
    public boolean flag;

    public ShareInfo(Params params) {
        this.name = Params.getName(params);
        Params.getVersion(params);
        this.extra = Params.getExtra(params);
        Params.getPayload(params);
        Params.getMeta(params);
        // flag mirrors Params.source.
        this.flag = Params.isSource(params);
    }

    public static final class Params {
        public String name;
        public JSONObject extra;
        public boolean source;

        public static JSONObject getPayload(Params params) {
            return null;
        }

        public static JSONObject getMeta(Params params) {
            return null;
        }

        public static boolean isSource(Params params) {
            return params.source;
        }

        public static JSONObject getExtra(Params params) {
            return params.extra;
        }

        public static int getVersion(Params params) {
            return 0;
        }

        public static String getName(Params params) {
            return params.name;
        }
    }
}
