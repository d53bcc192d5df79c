/*
 * Logs a user in by phone code, account password or authorization code, then completes the session
 * through a platform login. login records the scene and pending account, picks the endpoint,
 * builds signed parameters with buildLoginParams and posts them. Only the reply to the newest
 * request reaches responseListener, which drops it unless isNormalScene holds and otherwise hands
 * the JSON to parseLoginResponse. That method reports server errors at once; on success it builds
 * a UserProfile and starts a PlatformLoginRequest, whose listener delivers the final report.
 * merged and otherParams are read when parameters are built, so they must be set before login.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpsClient;

import java.util.Map;

import org.json.JSONObject;

import app.core.ConnectionListener;
import app.core.NetCallback;
import app.core.ReportCallback;
import app.core.UserProfile;

/**
 * 快速登录
 */
public class PhoneLoginManager extends AccountLoginBase {

    /**
     * The phone-code endpoints use camelCase field names, while the password and auth-code forms
     * use snake_case, so the key set must match the LoginType chosen.
     */
    public class PhoneLoginKeys {
        public static final String phone = "phone";
        public static final String pCode = "pCode";
        public static final String isBindMe = "isBindMe";
        public static final String verifyLogin = "verifyLogin";
        public static final String imei = "imei";
        public static final String ver = "ver";
        public static final String channelId = "channelId";
        public static final String versionId = "versionId";
        public static final String userName = "userName";
        public static final String device = "device";
        public static final String isMergeMe = "isMergeMe";
    }

    public class PasswordLoginKeys {
        public static final String userName = "user_name";
        public static final String password = "password";
        public static final String imei = "imei";
        public static final String ver = "ver";
        public static final String channelId = "channel_id";
        public static final String versionId = "version_id";
        public static final String device = "device";
        public static final String isMergeme = "is_mergeme";
    }

    public class LoginParamKeys {
        public static final String userName = "user_name";
        public static final String p1 = "p1";
        public static final String imei = "imei";
        public static final String ver = "ver";
        public static final String channelId = "channel_id";
        public static final String versionId = "version_id";
        public static final String authCode = "auth_code";
        public static final String refreshMytoken = "refresh_mytoken";
        public static final String device = "device";
        public static final String isMergeme = "is_mergeme";
    }

    private HttpsClient request;
    private ReportCallback accountLoginCallback;
    private Map<String, String> otherParams;
    private Map<String, String> loginResultOtherParams;
    private boolean isForget2;
    private boolean merged;
    /**
     * Incremented for every login. Each request's callback compares the value it captured with
     * this field to ignore older replies; volatile lets the reply thread see the latest value.
     */
    private volatile int requestSeq;

    /**
     * 构造快速登录参数
     */
    private Map<String, String> buildLoginParams(LoginType loginType, String account, String credential, String phone) {
        // All six phone-code scenes send the same fields and differ only in the URL that login
        // chooses. otherParams are merged after the scene fields, so a key there replaces the same
        // key set above, and signing comes last so it covers them.
        ArrayMap<String, String> params = new ArrayMap<>();

        switch (loginType) {
            case Phone:
            case Forget:
            case ChangePwd:
            case BundPhone:
            case NeedBindPhone:
            case NeedVerify:
                params.put(PhoneLoginKeys.phone, account);
                params.put(PhoneLoginKeys.pCode, credential);
                params.put(PhoneLoginKeys.channelId, Device.channel);
                params.put(PhoneLoginKeys.versionId, Device.APP_UPDATE_VERSION);

                params.put(PhoneLoginKeys.imei, DeviceInfor.getIMEI());
                params.put(PhoneLoginKeys.device, DeviceInfor.mModelNumber);
                if (merged)
                    params.put(PhoneLoginKeys.isMergeMe, "1");

                break;
            case TorbedorId:
                params.put(PasswordLoginKeys.userName, account);
                params.put(PasswordLoginKeys.password, credential);
                params.put(PasswordLoginKeys.imei, DeviceInfor.getIMEI());
                params.put(PasswordLoginKeys.channelId, Device.channel);
                params.put(PasswordLoginKeys.versionId, Device.APP_UPDATE_VERSION);
                params.put(PasswordLoginKeys.device, DeviceInfor.mModelNumber);
                if (merged)
                    params.put(PasswordLoginKeys.isMergeme, "1");
                break;
            // Auth-code login also sends the current account's user id as p1, with refresh_mytoken
            // set to 0.
            case AuthCode:
                params.put(LoginParamKeys.userName, account);
                params.put(LoginParamKeys.authCode, credential);
                params.put(LoginParamKeys.imei, DeviceInfor.getIMEI());
                params.put(LoginParamKeys.channelId, Device.channel);
                params.put(LoginParamKeys.versionId, Device.APP_UPDATE_VERSION);
                params.put(LoginParamKeys.refreshMytoken, "0");
                params.put(LoginParamKeys.p1, Account.getInstance().getUserID());
                if (merged)
                    params.put(LoginParamKeys.isMergeme, "1");
                break;
            // An unlisted type adds no scene fields, so only otherParams are signed.
            default:
                break;
        }
        if (otherParams != null && !otherParams.isEmpty()) {
            params.putAll(otherParams);
        }
        AccountLoginBase.signParamsWithHash(params);
        return params;
    }

    @Override
    public boolean parseLoginResponse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            // getInt and getString throw if code or msg is missing. The catch below then reports
            // failure with whatever mErrorno and message already held.
            mErrorno = jsonObj.getInt("code");
            message = jsonObj.getString("msg");

            // A non-zero code is reported right away with the raw JSON and the inherited pcodeSid,
            // newlyBind and mergedFlag, and no platform login starts.
            if (0 != mErrorno) {
                if (null != accountLoginCallback)
                    accountLoginCallback.onReport(false, json, mErrorno, message, pcodeSid, newlyBind, mergedFlag);
                return false;
            }

            // body must carry authToken, uid, userName and token; usrMsg is optional and is read
            // with optString.
            JSONObject body = jsonObj.getJSONObject("body");
            final String authToken = body.getString("authToken");
            final String uid = body.getString("uid");

            final PlatformLoginRequest platformLogin = new PlatformLoginRequest();
            UserProfile userProfile = new UserProfile();
            userProfile.userName = body.getString("userName");
            // kUser repeats userName. The avatar and nick passed on below are read from the
            // profile after parseFromJson has run on usrMsg.
            userProfile.kUser = userProfile.userName;
            String usrMsg = body.optString("usrMsg");
            userProfile.kToken = body.getString("token");
            UserProfile.parseFromJson(usrMsg, userProfile);
            platformLogin.session = userProfile;
            platformLogin.setAvatar(userProfile.avatar);
            platformLogin.setNick(userProfile.nick);

            // The final outcome arrives through this listener. onEvent2 forwards the platform
            // login's result and error code, and onStop clears the session and reports failure
            // with the server's code and message.
            platformLogin.setBundingCallback(new ConnectionListener() {
                @Override
                public void onEvent2(boolean result, int errorCode, String message) {
                    if (null != accountLoginCallback)
                        accountLoginCallback.onReport(result, json, errorCode, message, pcodeSid, newlyBind, mergedFlag);
                }

                @Override
                public void onStart3() {
                }

                @Override
                public void onStop() {
                    platformLogin.session = null;
                    if (null != accountLoginCallback)
                        accountLoginCallback.onReport(false, json, mErrorno, message, pcodeSid, newlyBind, mergedFlag);
                }


            });

            // true here means the server accepted the credentials and the platform login was
            // started, not that the session is complete.
            platformLogin.loginWithPlatform("k12", 0, uid, authToken, "0");

            return true;
        } catch (Throwable throwable) {
            if (null != accountLoginCallback)
                accountLoginCallback.onReport(false, json, mErrorno, message, pcodeSid, newlyBind, mergedFlag);
            LOG.e(throwable);
            return false;
        }
    }

    private NetCallback responseListener = new NetCallback() {
        @Override
        public void onResult(int errorCode, Object result) {
            switch (errorCode) {
                case 5: // 请求完成
                    // Replies arriving while isNormalScene is false are dropped, so neither
                    // success nor failure is reported for them.
                    if (!isNormalScene())
                        return;
                    String json = (String) result;
                    parseLoginResponse(json);
                    break;
                case 0: // 请求失败
                    if (!isNormalScene())
                        return;
                    if (null != accountLoginCallback)
                        accountLoginCallback.onReport(false, null, -1, message, null, false, false);
                    break;
                default:
                    break;
            }
        }
    };

    public Map<String, String> getLoginResultOtherParams() {
        return loginResultOtherParams;
    }

    public void login(LoginType type, String account, String credential, String phone) {
        // An empty account or credential returns before any state changes or callback.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(credential))
            return;

        // Runs before the switch assigns loginScene and the pending fields, so it cannot undo
        // those assignments.
        resetState();

        String url = null;
        switch (type) {
            case Phone:
                pendingAccount = account;
                loginScene = LoginType.Phone;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case TorbedorId:
                pendingAccount = account;
                loginScene = LoginType.TorbedorId;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_LOGIN);
                break;
            // Auth-code login records no pendingAccount.
            case AuthCode:
                loginScene = LoginType.AuthCode;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHCODE_LOGIN);
                break;
            case Forget:
                pendingAccount = account;
                isForget2 = true;
                loginScene = LoginType.Forget;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case ChangePwd:
                pendingAccount = account;
                loginScene = LoginType.ChangePwd;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case BundPhone:
                pendingAccount = account;
                loginScene = LoginType.BundPhone;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_BINDPHONE);
                break;
            case NeedBindPhone:
                pendingAccount = account;
                pendingPhone = phone;
                loginScene = LoginType.NeedBindPhone;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            case NeedVerify:
                pendingAccount = account;
                loginScene = LoginType.NeedVerify;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
                break;
            default:
                break;
        }

        Map<String, String> params = buildLoginParams(type, account, credential, phone);
        // A new client per call. The previous request is replaced here without being cancelled,
        // but only the latest request's result is passed on to responseListener.
        final int seq = ++requestSeq;
        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int errorCode, Object result) {
                if (seq == requestSeq)
                    responseListener.onResult(errorCode, result);
            }
        });
        // onStart fires after the client is built and before the form is posted, so the callback
        // sees the start before any result.
        if (null != accountLoginCallback)
            accountLoginCallback.onStart();
        request.postForm(url, params);
    }

    /**
     * Read when each reply arrives, so changing it redirects reports for requests already in
     * flight.
     */
    public void setAccountLoginCallback(ReportCallback callback) {
        this.accountLoginCallback = callback;
    }

    /**
     * Adds the merge flag, whose key spelling differs by endpoint, to the parameters of later
     * logins.
     */
    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    /**
     * Merged into the parameters of every later login until replaced. The map is kept by
     * reference, so later edits to it also apply.
     */
    public void setOtherParams(Map<String, String> otherParams) {
        this.otherParams = otherParams;
    }
}
