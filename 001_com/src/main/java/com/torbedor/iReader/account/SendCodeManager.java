/*
 * Asks the server to send a verification code to a phone by SMS or voice and reports the outcome
 * to a SendCodeCallback. requestSendCode builds and signs a form that includes a count of requests
 * made so far in this process, then posts it. On reply it parses code, msg, interval and remains
 * into fields that are then passed to the listener. Set the listener and any country code before
 * calling requestSendCode.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpsClient;

import org.json.JSONObject;

import app.core.NetCallback;
import app.core.SendCodeCallback;

public class SendCodeManager {

    public static final int SEND_TYPE_SMS = 0;
    public static final int SEND_TYPE_PHONE = 1;

    public enum SendType {
        sms,
        phone
    }

    public static class SendCodeParamKeys {
        public static final String phone = "phone";
        public static final String flag = "flag";
        public static final String value1 = "1";
        public static final String value2 = "2";
        public static final String value3 = "3";
        public static final String value4 = "4";

        public static final String sendType = "sendType";//  0:短信，1:语音

        public static final String channelId = "channelId";
        public static final String versionId = "versionId";
        public static final String device = "device";
        public static final String imei = "imei";

        public static final String countryCode = "country_code";

        // 验证码请求次数
        public static final String times = "times";

    }

    public static class SendCodeResponseKeys {
        public static final String code = "code";
        public static final String msg = "msg";
        public static final String body = "body";
        public static final String interval = "interval";
        public static final String remains = "remains";
    }

    private int code;
    private String msg;
    private int remains;
    private int interval;

    private HttpsClient request;
    private SendCodeCallback listener;

    private String countryCode;

    // 验证码请求次数
    public static int requestTimes = 0;

    /**
     * interval and remains default to 120 when missing from the body. If body itself is absent,
     * optJSONObject returns null and the next call throws into the catch, so the method returns
     * false even for code 0. Fields set before a throw keep their new values.
     */
    private boolean parseSendCodeResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            code = jsonObject.getInt(SendCodeResponseKeys.code);
            msg = jsonObject.optString(SendCodeResponseKeys.msg);
            JSONObject body = jsonObject.optJSONObject(SendCodeResponseKeys.body);

            interval = body.optInt(SendCodeResponseKeys.interval, 120);
            remains = body.optInt(SendCodeResponseKeys.remains, 120);
            if (code == 0) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public void requestSendCode(final String phone, final int sendType, String flag) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // country_code is sent only when it has been set to a non-empty value.
        if (!TextUtils.isEmpty(countryCode))
            params.put(SendCodeParamKeys.countryCode, countryCode);

        params.put(SendCodeParamKeys.device, DeviceInfor.mModelNumber);
        params.put(SendCodeParamKeys.times, String.valueOf(++requestTimes));
        params.put(SendCodeParamKeys.channelId, Device.channel);
        params.put(SendCodeParamKeys.versionId, Device.APP_UPDATE_VERSION);
        params.put(SendCodeParamKeys.imei, DeviceInfor.getIMEI());
        params.put(SendCodeParamKeys.phone, phone);
        params.put(SendCodeParamKeys.sendType, String.valueOf(sendType));
        params.put(SendCodeParamKeys.flag, flag);
        // Signing runs after every field is in place; anything added to params after this call
        // would not be signed.
        AccountLoginBase.signParamsWithHash(params);

        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int type, Object result) {
                switch (type) {
                    case 5: // 请求完成
                        String json = (String) result;
                        boolean ret = parseSendCodeResponse(json);
                        if (listener != null)
                            listener.onSendResult(ret, code, msg, sendType, remains);
                        break;
                    case 0: // 请求失败
                        if (listener != null)
                            listener.onSendResult(false, -1, msg, sendType, interval);
                        break;
                    default:
                        break;
                }
            }
        });
        if (listener != null)
            listener.onStart();
        request.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PCODE_GET), params);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Read when a reply arrives, so a new listener also receives results of requests already sent.
     */
    public void setListener(SendCodeCallback listener) {
        this.listener = listener;
    }
}
