/*
 * Logs in with a platform's credentials. loginWithRefresh checks the required fields, marks the
 * request start, builds an encrypted bindinfo envelope plus signed plain fields, and posts them;
 * listener then runs the inherited AccountTask.parseResponse, which may save the user into
 * Account, and reports through AuthListener. A reply or error for a request superseded by a newer
 * AccountTask request becomes onCancel instead of onResult. nick, avatar and isMergeMode must be
 * set before login, because buildLoginParams reads them while building the request.
 */
package account.login;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;
import app.support.DesCipher;
import app.support.RSA;

public class PlatformLoginTask extends AccountTask {

    /**
     * DesKey and Data name the outer envelope; the other keys go inside the JSON that gets
     * encrypted.
     */
    public class LoginKeys {

        public static final String DES_KEY = "DesKey";
        public static final String DATA = "Data";
        public static final String UID = "uid";
        public static final String PKG_NAME = "pkg_name";
        public static final String PLATFORM = "platform";
        public static final String AUTH_MODE = "auth_mode";
        public static final String AUTH_TOKEN = "auth_token";
        public static final String EXPIRES_IN = "expires_in";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String REFRESH_EXPIRES_IN = "refresh_expires_in";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
    }

    /**
     * Plain form fields posted beside the bindinfo envelope.
     */
    public class BindInfoKeys {

        public static final String BIND_INFO = "bindinfo";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String VER = "ver";
        public static final String USER_NAME = "user_name";
        public static final String IS_BINDME = "is_bindme";
        public static final String IS_MERGEME = "is_mergeme";
    }

    public String nick;
    public String avatar;
    public AuthListener callback;
    public HttpsClient httpTask;
    public boolean isMergeMode;
    public NetCallback listener = new NetCallback() {

        @Override
        public void onResult(int event, Object data) {
            String json;
            switch (event) {
                // For the current request a network error reports code -1 with an empty message.
                case 0:
                    LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                    if (isRequestValid()) {
                        if (callback != null) {
                            callback.onResult(false, -1, "");
                        }
                    } else if (callback != null) {
                        callback.onCancel();
                    }
                    break;
                // A stale reply is not parsed, so nothing is saved; the callback only gets
                // onCancel.
                case 5:
                    if (!isRequestValid()) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                        return;
                    }
                    json = (String) data;
                    // parseResponse fills errorCode and errorMsg, which are passed on unchanged,
                    // and saves the account unless the flow or skipSave prevents it.
                    boolean res = parseResponse(json);
                    LOG.I("LOG", "Ret:" + res + " mErrorno:" + errorCode);
                    if (callback != null) {
                        callback.onResult(res, errorCode, errorMsg);
                    }
                    break;
            }
        }
    };

    /**
     * Returns null if building the JSON, encoding or encrypting throws.
     */
    private Map<String, String> buildLoginParams(
            String platform,
            int authMode,
            String uid,
            String authToken,
            String expiresIn,
            String refreshToken,
            String refreshExpiresIn) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        try {
            String bindinfoJson;
            {
                Random random = new SecureRandom();
                JSONObject bind = new JSONObject();
                bind.put(LoginKeys.PKG_NAME, DeviceInfor.getApkPackageName());
                bind.put(LoginKeys.PLATFORM, platform);
                bind.put(LoginKeys.AUTH_MODE, authMode);
                bind.put(LoginKeys.UID, uid);
                bind.put(LoginKeys.AUTH_TOKEN, authToken);
                bind.put(LoginKeys.EXPIRES_IN, expiresIn);
                // Optional values are left out when empty, so the server sees no key rather than
                // an empty one.
                if (!TextUtils.isEmpty(nick)) {
                    bind.put(LoginKeys.NICK, nick);
                }
                if (!TextUtils.isEmpty(avatar)) {
                    bind.put(LoginKeys.AVATAR, avatar);
                }
                if (!TextUtils.isEmpty(refreshToken)) {
                    bind.put(LoginKeys.REFRESH_TOKEN, refreshToken);
                }
                if (!TextUtils.isEmpty(refreshExpiresIn)) {
                    bind.put(LoginKeys.REFRESH_EXPIRES_IN, refreshExpiresIn);
                }
                // bindJson is the plaintext that gets encrypted below with desKey.
                String bindJson = bind.toString();
                // 8-digit DES key, sent RSA-encrypted alongside the DES-encrypted payload
                String desKey = String.valueOf(random.nextInt(89999999) + 10000000);
                // nextInt(89999999) yields 0 to 89999998, so desKey runs from 10000000 to 99999998
                // and always has eight digits.
                String rsaEncrypted = RSA.encrypt(desKey,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCZF+CVBqmb2PYwAgUc+ag8XP20Egkhak5DwsgkDokYTpERPGgd4uteuSawHncE6YoKaLUfijr3irL7/yKXCT8YjtEFWqk2u68BbTZQYmP/gpEQrNTwdrCG3di7Kr4a8SDaSjP1ylFb8qDpMeuPPWQnW2N8GKR2QYOcKYWMZuKq0wIDAQAB");

                JSONObject final_json = new JSONObject();
                final_json.put(LoginKeys.DES_KEY, rsaEncrypted);
                // The UTF-8 bytes are encrypted with desKey by DesCipher.encryptBytesCbc and
                // Base64-encoded into Data, next to the RSA-encrypted key in DesKey.
                byte[] dataBytes = bindJson.getBytes("UTF-8");
                byte[] encrypted = DesCipher.encryptBytesCbc(dataBytes, desKey);
                final_json.put(LoginKeys.DATA, BASE64.encode(encrypted));

                bindinfoJson = final_json.toString();
            }

            params.put(BindInfoKeys.BIND_INFO, bindinfoJson);
            params.put(BindInfoKeys.IMEI, DeviceInfor.getIMEI());
            params.put(BindInfoKeys.VER, "1.0");
            params.put(BindInfoKeys.CHANNEL_ID, Device.channel);
            params.put(BindInfoKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
            params.put(BindInfoKeys.DEVICE, DeviceInfor.mModelNumber);
            params.put(BindInfoKeys.USER_NAME, Account.getInstance().getUserName());
            // is_bindme is always 1; is_mergeme is present only in merge mode.
            params.put(BindInfoKeys.IS_BINDME, "1");
            if (isMergeMode) {
                params.put(BindInfoKeys.IS_MERGEME, "1");
            }

            // Signing runs last so the timestamp and sign cover bindinfo and every plain field
            // above.
            signParams(params);

            return params;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes null refresh values, so those keys are left out of the payload.
     */
    public void login(
            String platform,
            int authMode,
            String uid,
            String authToken,
            String expiresIn) {
        loginWithRefresh(platform, authMode, uid, authToken, expiresIn, null, null);
    }

    public void loginWithRefresh(
            String platform,
            int authMode,
            String uid,
            String authToken,
            String expiresIn,
            String refreshToken,
            String refreshExpiresIn) {
        // Missing platform, uid or token leads to onCancel, not onResult, and onStart is never
        // called.
        if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(authToken)) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        // Marked before building, so a reply to any older request is treated as stale.
        markRequestStart();
        Map<String, String> params = buildLoginParams(
            platform,
            authMode,
            uid,
            authToken,
            expiresIn,
            refreshToken,
            refreshExpiresIn);
        httpTask = new HttpsClient(listener);
        // onStart fires only after the parameters are built, just before posting.
        if (callback != null) {
            callback.onStart();
        }
        httpTask.postParams(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PLATFORM_LOGIN), params);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCallback(AuthListener callback) {
        this.callback = callback;
    }

    /**
     * Adds is_mergeme to the fields of the next request.
     */
    public void setMergeMode(boolean isMgr) {
        this.isMergeMode = isMgr;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
