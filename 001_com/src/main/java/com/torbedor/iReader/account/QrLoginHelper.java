/*
 * Confirms a QR-code login by posting the scanned sn and code as a signed form, together with the
 * current user's name, token, IMEI and device model. parseParams pulls sn and code out of the
 * scanned JSON, and the constructor keeps that map. startQrLogin adds the account fields, signs
 * the map and sends it; the network callback then reports through QrLoginCallback. Results passed
 * on are 1 for success, 2 for a network error and 3 for an unreadable reply, and cancel suppresses
 * every later report.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpsClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.FeeStrings;
import app.core.QrLoginCallback;
import app.core.NetCallback;

public class QrLoginHelper {
    private com.torbedor.net.HttpsClient httpTask;
    private QrLoginCallback callback;
    private HashMap<String, String> params;
    /**
     * Set by cancel and checked before each report. The request itself keeps running.
     */
    private boolean cancelled = false;

    public QrLoginHelper(HashMap<String, String> params) {
        this.params = params;
    }

    private void notifyListener(int result) {
        if (cancelled) {
            return;
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * A reply with code 0 shows a success toast and reports 1. Text that is not JSON, or that has
     * no code, reports 3 through notifyListener.
     */
    private void handleResponse(String result) {
        if (cancelled) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            if (code == 0) {
                APP.showToast(FeeStrings.QR_LOGIN_SUCCESS);
                if (callback != null) {
                    callback.onResult(1);//成功
                }
            }
        } catch (JSONException e) {
            notifyListener(3);//数据解析失败
        }
    }

    /**
     * Returns null, not an empty map, when sn or code is missing. startQrLogin treats a null or
     * empty map as nothing to send.
     */
    public static final HashMap<String, String> parseParams(JSONObject object) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            String sn = object.getString("sn");
            String code = object.getString("code");
            params.put("sn", sn);
            params.put("code", code);
        } catch (JSONException e) {
            LOG.e(e);
            params = null;
        }
        return params;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void startQrLogin(QrLoginCallback callback) {
        this.callback = callback;
        // With no params, the callback is stored but no request is made and nothing is ever
        // reported.
        if (params == null || params.isEmpty()) {
            return;
        }

        httpTask = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int eventId, Object param) {
                switch (eventId) {
                    case 5: // response string received
                        handleResponse((String) param);
                        break;
                    case 0: // request error
                        notifyListener(2);//网络错误
                        break;
                    default:
                        break;
                }
            }
        });
        // These fields go into the map passed to the constructor, so that map changes in place.
        // They must be present before signParamsWithHash so the sign covers them.
        params.put(Keys.KEY_USER_NAME, Account.getInstance().getkUser());
        params.put(Keys.KEY_TOKEN, Account.getInstance().getkToken());
        params.put("imei", DeviceInfor.getIMEI());
        params.put("device", DeviceInfor.mModelNumber);
        AccountLoginBase.signParamsWithHash(params);
        String url = URL.appendURLParam(URL.URL_ACCOUNT_K12_QR_LOGIN);
        httpTask.postFormResolved(url, params);
    }

    /**
     * Form field names for the user and token this request sends.
     */
    public class Keys {
        private Keys() {
        }

        public static final String KEY_USER_NAME = "userName";
        public static final String KEY_TOKEN = "token";
        public static final String KEY_TIMESTAMP = "timestamp";
        public static final String KEY_SIGN = "sign";
    }
}
