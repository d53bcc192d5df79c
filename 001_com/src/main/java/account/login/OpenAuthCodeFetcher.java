/*
 * Fetches an open-platform authorization code synchronously. fetchAuthCode builds a signed
 * parameter map, posts it, then blocks the calling thread on lock until the HTTP callback parses
 * the reply and signals through markDone. The result is whatever authCode holds when the wait
 * ends, so a failed request returns the value an earlier call left, or null on the first.
 */
package account.login;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class OpenAuthCodeFetcher {
    public class ResponseKeys {

        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";
        public static final String AUTHORIZATION_CODE = "authorization_code";
    }
    public class SignParams {

        public static final String APP_ID = "app_id";
        public static final String USER_NAME = "user_name";
        public static final String SESSION_ID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String PACKAGE_NAME = "package_name";
        public static final String PACKAGE_HASH = "package_hash";
        public static final String SIGN = "sign";
    }

    public int responseCode;
    public String authCode;
    public AuthTokenCallback authState;
    public Object lock = new Object();
    public boolean responseReceived;
    public HttpsClient httpClient;

    public static void signalDone(OpenAuthCodeFetcher state) {
        state.markDone();
    }

    private void markDone() {
        synchronized (lock) {
            responseReceived = true;
            lock.notifyAll();
        }
    }

    /**
     * 生成sign的参数
     */
    public Map<String, String> buildSignedParams(String appId) {
        // A TreeMap keeps keys sorted, so getSortedParamStr sees app_id, session_id, timestamp,
        // user_name in that order; sign is added after signing and is never part of its own input.
        SortedMap<String, String> sortmap = new TreeMap<String, String>();
        sortmap.put(SignParams.USER_NAME, Account.getInstance().getUserName());
        sortmap.put(SignParams.SESSION_ID, Account.getInstance().getSessionId());
        sortmap.put(SignParams.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        sortmap.put(SignParams.APP_ID, appId);

        // "当前登录用户的session id+用户名+客户端系统时间+appId"进行摘要签名
        String sign = Util.getSortedParamStr(sortmap);
        sortmap.put(SignParams.SIGN, Account.getInstance().getSign(sign));
        return sortmap;
    }

    public String fetchAuthCode(String appId, String appHash, String appName) {
        Map<String, String> map = buildSignedParams(appId);
        synchronized (lock) {
            // Reset before posting so a flag left true by an earlier call does not skip this wait.
            responseReceived = false;
        }
        new HttpsClient(new NetCallback() {

            @Override
            public void onResult(int arg0, Object arg1) {
                switch (arg0) {
                    case 5:
                        String result = (String) arg1;
                        parseAuthResponse(result);
                        // Signalling after parsing means authCode is set before the waiter wakes.
                        signalDone(OpenAuthCodeFetcher.this);
                        break;
                    case 0:
                        signalDone(OpenAuthCodeFetcher.this);
                        break;
                }
            }
        }).postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_CODE), map);

        // Only results 5 and 0 signal; a reply that arrived before this check means no wait.
        synchronized (lock) {
            if (!responseReceived) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is logged and the current authCode is returned.
                    LOG.e(e);
                }
            }
        }

        return authCode;
    }

    /**
     * 解析应答消息
     */
    public boolean parseAuthResponse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);

            // A missing or non-int code throws and returns false, leaving the earlier
            // responseCode.
            responseCode = json.getInt(ResponseKeys.CODE);
            if (responseCode == 0) {
                JSONObject bodyJson = json.getJSONObject(ResponseKeys.BODY);

                authCode = bodyJson.getString(ResponseKeys.AUTHORIZATION_CODE);

                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

}
