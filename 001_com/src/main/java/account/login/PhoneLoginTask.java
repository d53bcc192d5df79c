/*
 * Sends a K12 account login or phone-code request and, on success, completes the session through a
 * PlatformLoginTask. login picks the endpoint and records the phone and flow step, buildParams
 * assembles and signs the form, and httpListener routes the reply to parseResponse or to a failure
 * report. The outcome reaches the caller through listener.onResult, with onStart fired just before
 * the post. login calls markRequestStart before each request, and replies are dropped while
 * isRequestValid() is false.
 */
package account.login;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

import java.util.Map;

import org.json.JSONObject;

public class PhoneLoginTask extends AccountTask {

    public LoginListener listener;
    public boolean verifyRequired; // 验证登录标记
    public boolean resetPassword;
    public Map<String, String> extraParams;// 额外的请求参数
    public Map<String, String> responseParams;
    /**
     * Event 5 carries the response body as a String; event 0 reports failure with code -1, no JSON
     * and the current errorMsg.
     */
    public NetCallback httpListener = new NetCallback() {
        @Override
        public void onResult(int event, Object msg) {
            switch (event) {
                case 5:
                    // Replies arriving while isRequestValid() is false are dropped with no
                    // listener call.
                    if (!isRequestValid()) {
                        return;
                    }
                    String response = (String) msg;
                    parseResponse(response);
                    break;
                case 0:
                    if (!isRequestValid()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onResult(false, null, -1, errorMsg, null, false, false);
                    }
                    break;
            }
        }
    };

    private Map<String, String> buildParams(LoginStep usage, String p1, String p2, String p3) {
        // Three key sets: phone-code steps send phone, pCode and camelCase channelId/versionId;
        // TorbedorId sends user_name and password; AuthCode sends user_name, auth_code,
        // refresh_mytoken "0" and the current user id as p1.
        Map<String, String> params = new ArrayMap<String, String>();
        switch (usage) {
            case Phone:
            case Forget:
            case ChangePwd:
            case BundPhone:
            case NeedBindPhone:
            case NeedVerify:
                params.put(PhoneParams.PHONE, p1);
                params.put(PhoneParams.P_CODE, p2);
                params.put(PhoneParams.CHANNEL_ID_CAMEL, Device.channel);
                params.put(PhoneParams.VERSION_ID_CAMEL, Device.APP_UPDATE_VERSION);
                params.put(PhoneParams.IMEI, DeviceInfor.getIMEI());
                params.put(PhoneParams.DEVICE, DeviceInfor.mModelNumber);
                break;
            case TorbedorId:
                params.put(PasswordParams.USER_NAME, p1);
                params.put(PasswordParams.PASSWORD, p2);
                params.put(PasswordParams.IMEI, DeviceInfor.getIMEI());
                params.put(PasswordParams.CHANNEL_ID, Device.channel);
                params.put(PasswordParams.VERSION_ID, Device.APP_UPDATE_VERSION);
                params.put(PasswordParams.DEVICE, DeviceInfor.mModelNumber);
                break;
            case AuthCode:
                params.put(AuthCodeParams.USER_NAME, p1);
                params.put(AuthCodeParams.AUTH_CODE, p2);
                params.put(AuthCodeParams.IMEI, DeviceInfor.getIMEI());
                params.put(AuthCodeParams.CHANNEL_ID, Device.channel);
                params.put(AuthCodeParams.VERSION_ID, Device.APP_UPDATE_VERSION);
                params.put(AuthCodeParams.REFRESH_MYTOKEN, "0");
                params.put(AuthCodeParams.P1, Account.getInstance().getUserId());
                break;
        }
        // Extras are merged after the step keys, so an extra with the same key replaces it, and
        // the signature covers them too.
        if (extraParams != null && !extraParams.isEmpty()) {
            params.putAll(extraParams);
        }
        signParams(params);
        return params;
    }

    @Override
    public boolean parseResponse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // code and msg are stored on the task before branching, so failure callbacks carry
            // them.
            this.errorCode = json.getInt("code");
            this.errorMsg = json.getString("msg");
            // A non-zero code reports failure with the raw JSON and stops; no platform login
            // starts.
            if (this.errorCode != 0) {
                if (listener != null) {
                    listener.onResult(false, jsonString, this.errorCode, this.errorMsg, pcodeSid, newlyBound, mergedFlag);
                }
                return false;
            }
            JSONObject bodyJson = json.getJSONObject("body");
            // authToken and uid become the platform login credentials; a missing key throws and
            // lands in the catch below.
            String pwd = bodyJson.getString("authToken");
            String userId = bodyJson.getString("uid");

            // 登录成功，授权处理
            final String jsonStr = jsonString;
            final PlatformLoginTask loginCoreTask = new PlatformLoginTask();

            final UserInfo userInfo = new UserInfo();
            String nickname = bodyJson.getString("userName");
            String at = bodyJson.getString("token");
            // The top-level userName and token fill userInfo first, then usrMsg is parsed into the
            // same object, whose avatar and nick feed the task.
            userInfo.userName = nickname;
            userInfo.zyeId = at;
            UserInfo.parseJson(bodyJson.optString("usrMsg"), userInfo);

            loginCoreTask.userInfo = userInfo;
            loginCoreTask.setAvatar(userInfo.avatar);
            loginCoreTask.setNick(userInfo.nick);
            loginCoreTask.setCallback(new AuthListener() {

                @Override
                public void onFail() {
                    // Reports this response's code and msg, which here are 0 and the server msg
                    // because the success branch was taken.
                    loginCoreTask.userInfo = null;
                    if (listener != null) {
                        listener.onResult(false, jsonStr, errorCode, errorMsg, pcodeSid, newlyBound, mergedFlag);
                    }
                }

                @Override
                public void onComplete(boolean result, int reason, String msg) {
                    if (listener != null) {
                        // The final outcome uses the platform task's own result, reason and msg,
                        // together with the original response JSON.
                        listener.onResult(result, jsonStr, reason, msg, pcodeSid, newlyBound, mergedFlag);
                    }
                }

                @Override
                public void onStart() {
                    // Nothing
                }
            });

            // The true returned below means the platform login was started, not that it succeeded;
            // the outcome comes through the AuthListener.
            loginCoreTask.login("k12", 0, userId, pwd, "0");
        } catch (Throwable e) {
            // Catches Throwable, so any parse or runtime failure reports false with whatever code
            // and msg were read so far.
            if (listener != null) {
                listener.onResult(false, jsonString, errorCode, errorMsg, pcodeSid, newlyBound, mergedFlag);
            }
            LOG.e(e);
            return false;
        }
        return true;
    }

    public HttpsClient httpClient;

    public Map<String, String> getResponseParams() {
        return responseParams;
    }

    /**
     * @param p2 验证码/密码
     */
    public void login(LoginStep usage, String p1, String p2, String p3) {
        // Empty p1 or p2 returns silently: no onStart, no onResult, and markRequestStart is not
        // called.
        if (TextUtils.isEmpty(p1) || TextUtils.isEmpty(p2)) {
            return;
        }
        markRequestStart();
        String url = null;
        // Phone, Forget, ChangePwd, NeedBindPhone and NeedVerify share the phone-number login
        // endpoint; BundPhone, TorbedorId and AuthCode each have their own.
        switch (usage) {
            case Phone:
                this.phone = p1;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case TorbedorId:
                this.phone = p1;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_LOGIN);
                break;
            // AuthCode leaves phone unchanged, since p1 is sent as a user name here.
            case AuthCode:
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHCODE_LOGIN);
                break;
            case Forget:
                this.phone = p1;
                // Forget is the only step that sets resetPassword, and nothing here clears it, so
                // a reused task keeps it.
                resetPassword = true;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case ChangePwd:
                this.phone = p1;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case BundPhone:
                this.phone = p1;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_BINDPHONE);
                break;
            case NeedBindPhone:
                this.phone = p1;
                // NeedBindPhone is the only step that uses p3, stored as defaultUserName;
                // buildParams ignores p3.
                this.defaultUserName = p3;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case NeedVerify:
                this.phone = p1;
                flowType = usage;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
        }
        Map<String, String> params = buildParams(usage, p1, p2, p3);
        // A new client per call replaces the field; the previous one is not cancelled.
        httpClient = new HttpsClient(httpListener);
        // onStart fires before the post, so the caller hears it before any reply.
        if (listener != null) {
            listener.onStart();
        }
        httpClient.postForm(url, params);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void setVerifyRequired(boolean verifyRequired) {
        this.verifyRequired = verifyRequired;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * 授权码方式请求参数
     */
    public class AuthCodeParams {
        public static final String USER_NAME = "user_name";
        public static final String AUTH_CODE = "auth_code";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String VER = "ver";
        public static final String REFRESH_MYTOKEN = "refresh_mytoken";
        public static final String IS_MERGEME = "is_mergeme";
        public static final String P1 = "p1";
    }

    /**
     * 密码方式请求参数
     */
    public class PasswordParams {
        public static final String USER_NAME = "user_name";
        public static final String PASSWORD = "password";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String VER = "ver";
        public static final String IS_MERGEME = "is_mergeme";
    }

    /**
     * 手机号验证码方式请求参数
     */
    public class PhoneParams {
        public static final String PHONE = "phone";
        public static final String P_CODE = "pCode";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String CHANNEL_ID_CAMEL = "channelId";
        public static final String VERSION_ID_CAMEL = "versionId";
        public static final String VER = "ver";
        public static final String USER_NAME_CAMEL = "userName";
        public static final String IS_BIND_ME = "isBindMe";
        public static final String IS_MERGE_ME = "isMergeMe";
        public static final String VERIFY_LOGIN = "verifyLogin";
    }

}
