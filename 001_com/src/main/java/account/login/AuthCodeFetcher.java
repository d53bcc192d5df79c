/*
 * Fetches an auth code for an app id synchronously. fetchAuthCode posts parameters signed by the
 * current account, then blocks its caller on lock until the network callback marks the request
 * done, and returns authCode. The callback thread and the caller share done, authCode and
 * errorCode; markDone sets done and wakes waiters under the same lock.
 */
package account.login;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

public class AuthCodeFetcher {

    public class SignKeys {
        public static final String APP_ID = "app_id";
        public static final String USER_NAME = "user_name";
        public static final String SESSION_ID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String PACKAGE_NAME = "package_name";
        public static final String PACKAGE_HASH = "package_hash";
        public static final String SIGN = "sign";
    }

    public class ResponseKeys {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";
        public static final String AUTH_CODE = "auth_code";
    }

    public String authCode;
    public boolean done;
    public Object lock = new Object();
    public int errorCode;
    public AuthTokenCallback callback;
    public HttpsClient httpTask;

    /**
     * TreeMap keeps keys sorted; timestamp is added before signing so it is covered, and sign is
     * added after.
     */
    public Map<String, String> buildSignedParams(String appId) {
        SortedMap params = new TreeMap();
        params.put(SignKeys.USER_NAME, Account.getInstance().getUserName());
        params.put(SignKeys.SESSION_ID, Account.getInstance().getSessionId());
        params.put(SignKeys.APP_ID, appId);
        params.put(SignKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String sortedParamStr = Util.getSortedParamStr(params);
        params.put(SignKeys.SIGN, Account.getInstance().sign(sortedParamStr));
        return params;
    }

    private void markDone() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }

    public String fetchAuthCode(String appId, String userName, String sessionId) {
        Map<String, String> params = this.buildSignedParams(appId);
        // done is reset before posting, so a reply that arrives at once is not lost.
        synchronized (lock) {
            done = false;
        }
        new HttpsClient(new NetCallback() {

            @Override
            public void onResult(int event, Object data) {
                // Event 0 only releases the caller, leaving authCode as it was; event 5 parses
                // first, then releases; other events do not release.
                switch (event) {
                    case 0:
                        AuthCodeFetcher.this.markDone();
                        break;
                    case 5:
                        String json = (String) data;
                        AuthCodeFetcher.this.parseAuthCode(json);
                        AuthCodeFetcher.this.markDone();
                        break;
                }
            }
        }).postParams(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE), params);

        // Block until the request has finished or failed
        synchronized (lock) {
            // The done check lets a callback that already finished skip the wait; an interrupt is
            // logged and the current authCode is returned.
            if (!done) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }
            return authCode;
        }

    }

    /**
     * authCode is set only when code is 0; a nonzero code or malformed reply returns false, with
     * errorCode keeping any code that was read.
     */
    public boolean parseAuthCode(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            this.errorCode = json.getInt(ResponseKeys.CODE);
            if (this.errorCode == 0) {
                this.authCode = json.getJSONObject(ResponseKeys.BODY).getString(ResponseKeys.AUTH_CODE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
