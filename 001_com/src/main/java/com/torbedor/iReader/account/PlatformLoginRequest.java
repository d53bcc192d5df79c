/*
 * Third-party platform login. It packs the platform's auth data into an encrypted bind-info JSON,
 * posts it with device and account fields to the platform login URL, and hands the reply to the
 * base class's parseLoginResponse. doLogin stamps the request with markActive before sending, and
 * httpListener checks isActive on each event, so a reply to a superseded request only triggers
 * onStop. Nick, avatar and the merge flag must be set through their setters before doLogin if they
 * are to be sent. Progress goes to bindingCallback: onStart3 when sending, and onEvent2 with the
 * result, code and message when done.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.net.HttpsClient;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import app.core.ConnectionListener;
import app.core.DesCrypto;
import app.core.NetCallback;

public class PlatformLoginRequest extends AccountLoginBase {

    /**
     * Replaced by a new client on each doLogin call.
     */
    private HttpsClient     httpRequest;
    /**
     * Receives onStart3, onEvent2 and onStop; each call site checks it for null, so leaving it
     * unset only turns off the reporting.
     */
    public ConnectionListener bindingCallback;

    private String nick;
    private String avatar;
    /**
     * When true, the request also carries is_mergeme=1.
     */
    private boolean merged;

    /** Keys inside the encrypted bind info */
    public class LoginParamKeys {
        public static final String DATA               = "Data";
        public static final String DES_KEY            = "DesKey";
        public static final String PKG_NAME           = "pkg_name";
        public static final String PLATFORM           = "platform";
        public static final String AUTH_MODE          = "auth_mode";
        public static final String AUTH_TOKEN         = "auth_token";
        public static final String EXPIRES_IN         = "expires_in";
        public static final String UID                = "uid";
        public static final String REFRESH_TOKEN      = "refresh_token";
        public static final String REFRESH_EXPIRES_IN = "refresh_expires_in";
        public static final String NICK               = "nick";
        public static final String AVATAR             = "avatar";
    }

    /** Keys of the request parameters */
    public class RequestKeys {
        public static final String BIND_INFO  = "bindinfo";
        public static final String IMEI       = "imei";
        public static final String DEVICE     = "device";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String VER        = "ver";
        public static final String USER_NAME  = "user_name";
        public static final String IS_BINDME  = "is_bindme";
        public static final String IS_MERGEME = "is_mergeme";
    }

    /**
     * Shared by every request this instance sends; isActive decides whether an event still belongs
     * to the current request.
     */
    private NetCallback httpListener = new NetCallback() {

        @Override
        public void onResult(int event, Object msg) {
            switch (event) {
            case 0: // error
                LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                // A failed superseded request reports onStop; a failed current request reports
                // ERROR_UNKNOWN with an empty message.
                if (!isActive()) {
                    if (bindingCallback != null) {
                        bindingCallback.onStop();
                    }

                } else if (bindingCallback != null) {
                    bindingCallback
                            .onEvent2(false, AccountLoginBase.ERROR_UNKNOWN, "");
                }
                break;
            case 5: // response
                // A superseded reply is dropped before parsing, so it cannot change mErrorno,
                // message or the stored profile.
                if (!isActive()) {
                    if (bindingCallback != null) {
                        bindingCallback.onStop();
                    }
                    return;
                }
                // Casts the event payload to String; parseLoginResponse fills mErrorno and
                // message, which onEvent2 then reports.
                boolean result = parseLoginResponse((String) msg);
                LOG.I("LOG", "Ret:"
                        + result
                        + " mErrorno:"
                        + mErrorno);
                if (bindingCallback != null) {
                    bindingCallback.onEvent2(result, mErrorno, message);
                }

                break;
            }
        }
    };

    /**
     * Needs a non-empty platform, openId and authToken; otherwise it reports onStop and sends
     * nothing, without touching the active stamp. markActive runs before the parameters are built,
     * so any older request still in flight turns stale.
     */
    public void doLogin(String platformSys, int authMode, final String openId, String authToken, String expiresIn, String refreshToken, String refreshExpiresIn) {
        if (TextUtils.isEmpty(platformSys) || TextUtils.isEmpty(openId) || TextUtils.isEmpty(authToken)) {
            if (bindingCallback != null) {
                bindingCallback.onStop();
            }
            return;
        }
        markActive();

        Map<String, String> params = buildLoginParams(platformSys, authMode, openId, authToken, expiresIn, refreshToken, refreshExpiresIn);

        httpRequest = new HttpsClient(httpListener);
        if (bindingCallback != null) {
            bindingCallback.onStart3();
        }
        httpRequest.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PLATFORM_LOGIN), params);

    }

    /**
     * Serializes the bind info to JSON, encrypts it with a fresh DES key and encrypts that key
     * with the embedded RSA public key. The outer fields follow, and signParamsWithHash runs last
     * so that its timestamp and sign are added after all other fields. Returns null if any step
     * throws.
     */
    private Map<String, String> buildLoginParams(String platformSys, int authMode, final String openId, String authToken, String expiresIn, String refreshToken, String refreshExpiresIn) {

        Map<String, String> params = new ArrayMap<String, String>();
        try {
            Random rand = new SecureRandom();

            JSONObject bindInfo = new JSONObject();
            bindInfo.put(LoginParamKeys.PKG_NAME, DeviceInfor.getApkPackageName());
            bindInfo.put(LoginParamKeys.PLATFORM, platformSys);
            bindInfo.put(LoginParamKeys.AUTH_MODE, authMode);
            bindInfo.put(LoginParamKeys.UID, openId);
            bindInfo.put(LoginParamKeys.AUTH_TOKEN, authToken);
            bindInfo.put(LoginParamKeys.EXPIRES_IN, expiresIn);
            // Optional fields are added only when non-empty, so the server sees them as missing
            // rather than blank.
            if (!TextUtils.isEmpty(nick)) {
                bindInfo.put(LoginParamKeys.NICK, nick);
            }
            if (!TextUtils.isEmpty(avatar)) {
                bindInfo.put(LoginParamKeys.AVATAR, avatar);
            }
            if (!TextUtils.isEmpty(refreshToken)) {
                bindInfo.put(LoginParamKeys.REFRESH_TOKEN, refreshToken);
            }
            if (!TextUtils.isEmpty(refreshExpiresIn)) {
                bindInfo.put(LoginParamKeys.REFRESH_EXPIRES_IN, refreshExpiresIn);
            }
            String bindInfoStr = bindInfo.toString();
            // Random 8-digit DES key, sent RSA-encrypted next to the DES-encrypted bind info
            String desKey = String.valueOf(rand.nextInt(89999999) + 10000000);
            String keyTmp = RsaUtil
                    .encrypt(
                            desKey,
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCZF+CVBqmb2PYwAgUc+ag8XP20Egkhak5DwsgkDokYTpERPGgd4uteuSawHncE6YoKaLUfijr3irL7/yKXCT8YjtEFWqk2u68BbTZQYmP/gpEQrNTwdrCG3di7Kr4a8SDaSjP1ylFb8qDpMeuPPWQnW2N8GKR2QYOcKYWMZuKq0wIDAQAB");
            // Outer JSON: DesKey holds the RSA output, and Data holds the Base64 of the
            // DES-encrypted UTF-8 bind info.
            String jsonTemp = new JSONObject()
                    .put(LoginParamKeys.DES_KEY, keyTmp)
                    .put(LoginParamKeys.DATA,
                            BASE64
                                    .encode(DesCrypto.encrypt(bindInfoStr.getBytes("UTF-8"), desKey)))
                    .toString();

            params.put(RequestKeys.BIND_INFO, jsonTemp);
            params.put(RequestKeys.IMEI, DeviceInfor.getIMEI());
            params.put(RequestKeys.VER, "1.0");
            params.put(RequestKeys.CHANNEL_ID, Device.channel);
            params.put(RequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
            params.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
            // Sends the currently stored user name next to the bind info; is_bindme is fixed at 1.
            params.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
            params.put(RequestKeys.IS_BINDME, "1");
            if (merged) {
                params.put(RequestKeys.IS_MERGEME, "1");
            }

            AccountLoginBase.signParamsWithHash(params);
            return params;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Short form with no refresh token data; those keys are then left out of the bind info.
     */
    public void loginWithPlatform(String platformSys, int authMode, final String openId, String authToken, String expiresIn) {
        doLogin(platformSys, authMode, openId, authToken, expiresIn, null, null);
    }

    public void setBundingCallback(ConnectionListener bundingCallback) {
        this.bindingCallback = bundingCallback;
    }

    /**
     * Takes effect only for a later doLogin, since buildLoginParams reads the field when it builds
     * the request.
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }
}
