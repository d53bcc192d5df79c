/*
 * Changes or resets the account password through three server endpoints and reports progress to a
 * PasswordChangeCallback. Each of changePasswordByOld, changePasswordBySid and resetPassword
 * builds a form, signs it with AccountLoginBase.signParamsWithHash, calls onStart and posts the
 * form with a fresh HttpsClient that shares responseListener. Replies are parsed by the inherited
 * parseLoginResponse, and the callback receives that result together with the inherited mErrorno
 * and message. Events reach the callback only if it has been set with setPassWordChangeCallback.
 */
package com.torbedor.iReader.account;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.NetCallback;
import app.core.PasswordChangeCallback;

public class PasswordManager extends AccountLoginBase {

    public enum PasswordMode {
        RestByPcodeSid,
        ChangeByOldPwd,
        ChangeByPcode
    }

    public class PasswordParamKeys {
        public static final String userName = "user_name";
        public static final String phone = "phone";
        public static final String pcode = "pcode";
        public static final String password = "password";
        public static final String oldPwd = "old_pwd";
        public static final String newPwd = "new_pwd";
        public static final String device = "device";
        public static final String sessionId = "session_id";

        public static final String versionId = "version_id";
        public static final String channelId = "channel_id";

        public static final String pcodeSid = "pcode_sid";
    }

    public class ResponseKeys {
        public static final String code = "code";
        public static final String msg = "msg";
        public static final String body = "body";
    }

    private HttpsClient request;
    private PasswordChangeCallback passwordChangeCallback;

    /**
     * Accepts 6 to 16 characters made only of ASCII letters and digits, with at least one of each:
     * abc123 passes, while abcdef and abc_123 fail. On a failure it shows a toast, and the calling
     * method returns without sending anything.
     */
    private boolean checkPasswordFormat(String password) {
        boolean passwordCheck = true;
        String check = "^(?=.*\\d)(?=.*[A-Za-z])[\\dA-Za-z]{6,16}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher1 = regex.matcher(password);
        if (!matcher1.matches()) {
            passwordCheck = false;
            APP.showToast(R.string.login_pwd_format_error);
        }
        return passwordCheck;
    }

    /**
     * Sends the user name, session id and device fields along with the old and new passwords; only
     * the new password is format-checked.
     */
    public void changePasswordByOld(String oldPwd, String newPwd) {
        if (!checkPasswordFormat(newPwd))
            return;
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(PasswordParamKeys.userName, Account.getInstance().getUserName());
        params.put(PasswordParamKeys.oldPwd, oldPwd);
        params.put(PasswordParamKeys.newPwd, newPwd);
        params.put(PasswordParamKeys.sessionId, Account.getInstance().getUserSSID());
        params.put(PasswordParamKeys.device, DeviceInfor.mModelNumber);
        params.put(PasswordParamKeys.versionId, Device.getP3());
        params.put(PasswordParamKeys.channelId, Device.getP2());
        AccountLoginBase.signParamsWithHash(params);
        request = new HttpsClient(responseListener);
        if (null != passwordChangeCallback)
            passwordChangeCallback.onStart();

        request.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_PWD), params);
    }

    /**
     * Sends pcode_sid in place of the user name and old password, plus the session and device
     * fields; the new password is format-checked first.
     */
    public void changePasswordBySid(String sid, String password) {
        if (!checkPasswordFormat(password))
            return;
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(PasswordParamKeys.pcodeSid, sid);
        params.put(PasswordParamKeys.password, password);
        params.put(PasswordParamKeys.sessionId, Account.getInstance().getUserSSID());
        params.put(PasswordParamKeys.device, DeviceInfor.mModelNumber);
        params.put(PasswordParamKeys.versionId, Device.getP3());
        params.put(PasswordParamKeys.channelId, Device.getP2());
        AccountLoginBase.signParamsWithHash(params);
        request = new HttpsClient(responseListener);
        if (null != passwordChangeCallback)
            passwordChangeCallback.onStart();
        request.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_SID), params);
    }

    /**
     * Unlike the two change methods, this skips the format check and signs only pcode_sid and
     * password.
     */
    public void resetPassword(String sid, String password) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(PasswordParamKeys.pcodeSid, sid);
        params.put(PasswordParamKeys.password, password);
        AccountLoginBase.signParamsWithHash(params);
        request = new HttpsClient(responseListener);
        if (null != passwordChangeCallback)
            passwordChangeCallback.onStart();
        request.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PASSWORD_REST), params);
    }

    /**
     * The response is parsed by the inherited parseLoginResponse. mErrorno and message reported
     * to the callback are the fields it fills.
     */
    private NetCallback responseListener = new NetCallback() {
        @Override
        public void onResult(int errorCode, Object result) {
            // Per the inline notes, type 5 is a finished request and type 0 a failed one. A
            // failure reports -1 with the current message field, which is not reset here.
            switch (errorCode) {
                case 5: // 请求完成
                    String json = (String) result;
                    boolean ret = parseLoginResponse(json);
                    if (null != passwordChangeCallback)
                        passwordChangeCallback.onResult(ret, PasswordManager.this.mErrorno, message);
                    break;
                case 0: // 请求失败
                    if (null != passwordChangeCallback)
                        passwordChangeCallback.onResult(false, -1, message);
                default:
                    break;
            }
        }


    };

    /**
     * Applies to requests started afterwards and to replies still pending, since responseListener
     * reads the field when a reply arrives.
     */
    public void setPassWordChangeCallback(PasswordChangeCallback callback) {
        this.passwordChangeCallback = callback;
    }
}
