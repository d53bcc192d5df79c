/*
 * Builds the parameter map for a zyeid request and parses the JSON response, storing a returned
 * zyeid on the Account singleton. parseZyeidResponse succeeds only when code is 0 and body.zyeid
 * is non-empty; any other outcome or parse error returns false.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpsClient;

import java.util.Map;

import org.json.JSONObject;

import app.core.RequestCallback;

public class ZyeidRequest {

    /**
     * 2 × 60 × 1000 = 120,000 ms.
     */
    private static final int TIMEOUT_MILLIS = 2 * 60 * 1000;

    private HttpsClient httpClient;
    private RequestCallback callback;
    private int responseCode;

    private static long lastRequestTime;

    private boolean parseZyeidResponse(String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            int code = jobj.getInt(ResponseKeys.CODE);
            // Kept even when the code is non-zero, so the server's code is still available after a
            // failed parse.
            responseCode = code;
            if (code != 0) {
                return false;
            }
            JSONObject body = jobj.getJSONObject(ResponseKeys.BODY);
            String zyeid = body.getString(ResponseKeys.ZYEID);
            if (!TextUtils.isEmpty(zyeid)) {
                Account.getInstance().setAccountZyeid(zyeid);
                return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * The single user_name entry is passed to AccountLoginBase.signParamsWithHash before the map
     * is returned.
     */
    private Map<String, String> buildParams(String userId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(RequestKeys.USER_NAME, userId);
        AccountLoginBase.signParamsWithHash(params);
        return params;
    }

    public void requestZyeid(String userId) {
    }

    public class RequestKeys {

        public static final String USER_NAME = "user_name";

    };

    public class ResponseKeys {

        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String ZYEID = "zyeid";

    };

}
