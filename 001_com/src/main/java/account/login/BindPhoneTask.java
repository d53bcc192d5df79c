/*
 * Sends a phone number and its verification code to one of three phone endpoints chosen by
 * bindMode, and reports the outcome through BindPhoneCallback. requestBind marks the request
 * start, builds and signs the parameters and posts them; listener drops any reply or error once a
 * newer AccountTask request has started. The parseResponse override reads only code and msg and
 * passes them to the callback, so nothing is written to Account.
 */
package account.login;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.Map;

import org.json.JSONObject;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

public class BindPhoneTask extends AccountTask {

    public BindPhoneCallback callback;
    public HttpsClient httpTask;
    /**
     * Selects the endpoint in getUrlForMode; starts as MODE_BIND.
     */
    public int bindMode = 1;
    public static final int MODE_BIND = 1;
    public static final int MODE_CHANGE_ORIGIN = 2;
    public static final int MODE_CHANGE_NEW = 3;
    public NetCallback listener = new NetCallback() {

        @Override
        public void onResult(int event, Object data) {
            String response;
            switch (event) {
                // Network error: the generic message is sent only for the current request; a stale
                // one gets no callback.
                case 0:
                    if (!isRequestValid()) {
                        break;
                    }
                    if (callback != null) {
                        callback.onResult(false, APP.getString(R.string.tip_net_error));
                    }
                    break;
                // A stale reply is dropped without notifying the callback.
                case 5:
                    if (isRequestValid()) {
                        response = (String) data;
                        parseResponse(response);
                    }
                    break;
            }
        }
    };

    /**
     * signParams appends timestamp and sign after all these fields, so the signature covers them.
     */
    private Map<String, String> buildParams(String phone, String code) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(BindPhoneKeys.PHONE, phone);
        params.put(BindPhoneKeys.USER_NAME, Account.getInstance().getUserKey());
        params.put(BindPhoneKeys.TOKEN, Account.getInstance().getUserKen());
        params.put(BindPhoneKeys.P_CODE, code);
        params.put(BindPhoneKeys.CHANNEL_ID, Device.channel);
        params.put(BindPhoneKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(BindPhoneKeys.IMEI, DeviceInfor.getIMEI());
        params.put(BindPhoneKeys.DEVICE, DeviceInfor.mModelNumber);

        signParams(params);
        return params;
    }

    /**
     * Any value besides 2 and 3, including 1, posts to the bind endpoint.
     */
    private String getUrlForMode() {
        switch (bindMode) {
            case 1:
            default:
                return URL.URL_ACCOUNT_K12_BINDPHONE;
            case 2:
                return URL.URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN;
            case 3:
                return URL.URL_ACCOUNT_K12_CHANGE_PHONE_NEW;
        }
    }

    /**
     * The callback gets the server message on success and on error; if the reply cannot be parsed
     * it gets errorMsg as left by an earlier call, which may be null.
     */
    @Override
    public boolean parseResponse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            this.errorCode = json.getInt(AccountResponseKeys.CODE);
            String msg = json.getString(AccountResponseKeys.MSG);
            this.errorMsg = msg;
            if (this.errorCode != 0) {
                if (this.callback != null) {
                    this.callback.onResult(false, msg);
                }
                return false;
            }
            if (this.callback != null) {
                this.callback.onResult(true, msg);
            }

        } catch (Throwable e) {
            if (this.callback != null) {
                this.callback.onResult(false, this.errorMsg);
            }
            LOG.e(e);
            return false;
        }

        return true;
    }

    public void requestBind(String number, String code) {
        // An empty number or code returns with no request and no callback.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(code)) {
            return;
        }

        // Marked before posting, so this call's reply is the one listener accepts.
        markRequestStart();
        String url = URL.appendURLParam(getUrlForMode());
        Map<String, String> params = buildParams(number, code);
        this.httpTask = new HttpsClient(this.listener);
        this.httpTask.postParams(url, params);
    }

    public void setCallback(BindPhoneCallback callback) {
        this.callback = callback;
    }

    public void setMode(int mode) {
        this.bindMode = mode;
    }

    public class BindPhoneKeys {

        public static final String PHONE = "phone";
        public static final String P_CODE = "pCode";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String CHANNEL_ID = "channelId";
        public static final String VERSION_ID = "versionId";
        public static final String VER = "ver";
        public static final String USER_NAME = "userName";
        public static final String TOKEN = "token";
    }

    public interface BindPhoneCallback {

        public void onResult(boolean result, String errMsg);
    }
}
