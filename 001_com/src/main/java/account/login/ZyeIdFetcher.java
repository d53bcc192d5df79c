/*
 * Builds signed user_name parameters and parses a reply carrying a zyeid, storing any non-empty
 * value in the Account instance through setZyEid.
 */
package account.login;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONObject;

import com.torbedor.net.HttpsClient;

public class ZyeIdFetcher {

    public class ZyeIdKeys {

        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String ZYEID = "zyeid";
    }

    public class UserNameKeys {

        public static final String USER_NAME = "user_name";
    }
    public static final int TIMEOUT_MS = 120000;
    public static long lastFetchTime;
    public int errorCode;
    public ProgressListener callback;
    public HttpsClient httpTask;

    /**
     * signParams adds timestamp and sign after user_name, so the signature covers it.
     */
    private Map<String, String> buildParams(String userName) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(UserNameKeys.USER_NAME, userName);
        AccountTask.signParams(params);
        return params;
    }

    /**
     * True only when code is 0 and body.zyeid is non-empty; an empty zyeid returns false with
     * errorCode still 0, and malformed JSON is logged.
     */
    private boolean parseZyeId(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            this.errorCode = json.getInt(ZyeIdKeys.CODE);
            if (this.errorCode != 0) {
                return false;
            }
            String zyeId = json.getJSONObject(ZyeIdKeys.BODY).getString(ZyeIdKeys.ZYEID);
            if (!TextUtils.isEmpty(zyeId)) {
                Account.getInstance().setZyEid(zyeId);
                return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    public void onResult(String zyeId) {
    }
}
