package com.torbedor.iReader.account;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import java.util.Map;

import org.json.JSONObject;

import app.core.NetCallback;

/**
 * Binds or changes the K12 phone number. step picks the endpoint, and the callback gets success
 * plus the server message.
 */
public class BindPhoneHelper extends AccountLoginBase {
    public static final int STEP_BIND = 1;
    public static final int STEP_CHANGE_ORIGIN = 2;
    public static final int STEP_CHANGE_NEW = 3;

    public interface BindPhoneCallback {
        void onBindResult(boolean success, String message);
    }

    public class BindPhoneParamKeys {
        public static final String USER_NAME = "userName";
        public static final String TOKEN = "token";
        public static final String PHONE = "phone";
        public static final String P_CODE = "pCode";
        public static final String CHANNEL_ID = "channelId";
        public static final String VERSION_ID = "versionId";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String VER = "ver";
    }

    private BindPhoneCallback bindCallback;

    private HttpsClient request;

    private int step = STEP_BIND;

    /**
     * Shared by every request on this instance. Outside the normal scene both outcomes are dropped
     * without a callback.
     */
    private NetCallback responseListener = new NetCallback() {
        @Override
        public void onResult(int errorCode, Object obj) {
            switch (errorCode) {
                case 5:
                        if (!isNormalScene()) {
                            return;
                        }
                    parseLoginResponse((String) obj);
                    break;
                // Code 0 reports the localized network error string rather than a server message.
                case 0:
                        if (!isNormalScene()) {
                            return;
                        }
                    if (getBindCallback(BindPhoneHelper.this) != null) {
                        getBindCallback(BindPhoneHelper.this).onBindResult(false, APP.getString(R.string.tip_net_error));
                    }
                    break;
            }
        }
    };

    public static BindPhoneCallback getBindCallback(BindPhoneHelper bindPhoneRequest) {
        return bindPhoneRequest.bindCallback;
    }

    /**
     * Any step other than STEP_CHANGE_ORIGIN or STEP_CHANGE_NEW, including unknown values from
     * setEvent, uses the bind URL.
     */
    private String getUrl() {
        if (step == STEP_CHANGE_ORIGIN) {
            return URL.URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN;
        } else if (step == STEP_CHANGE_NEW) {
            return URL.URL_ACCOUNT_K12_CHANGE_PHONE_NEW;
        }

        return URL.URL_ACCOUNT_K12_BINDPHONE;
    }

    /**
     * All eight entries are present before signing, so signParamsWithHash receives the whole set.
     */
    private Map<String, String> buildBindParams(String phone, String pCode) {
        ArrayMap<String, String> aParams = new ArrayMap<String, String>();
        aParams.put(BindPhoneParamKeys.PHONE, phone);
        aParams.put(BindPhoneParamKeys.USER_NAME, Account.getInstance().getkUser());
        aParams.put(BindPhoneParamKeys.TOKEN, Account.getInstance().getkToken());
        aParams.put(BindPhoneParamKeys.P_CODE, pCode);
        aParams.put(BindPhoneParamKeys.CHANNEL_ID, Device.channel);
        aParams.put(BindPhoneParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        aParams.put(BindPhoneParamKeys.IMEI, DeviceInfor.getIMEI());
        aParams.put(BindPhoneParamKeys.DEVICE, DeviceInfor.mModelNumber);
        signParamsWithHash(aParams);

        return aParams;
    }

    @Override
    public boolean parseLoginResponse(String resultStr) {

        try {
            JSONObject res = new JSONObject(resultStr);
            mErrorno = res.getInt("code");

            // getString throws when "msg" is absent, so even a code-0 reply without it ends in the
            // catch and reports failure.
            message = res.getString("msg");
            if (mErrorno != 0) {
                if(bindCallback!=null){
                    bindCallback.onBindResult(false,message);
                }
                return false;
            }

            if(bindCallback!=null){
                bindCallback.onBindResult(true, message);
            }

            return true;
        } catch (Throwable e) {
            // mErrorno may already hold the parsed code here. The callback gets whatever
            // message holds at that moment.
            if(bindCallback!=null){
                bindCallback.onBindResult(false, message);
            }
            LOG.e(e);
        }

        return false;
    }


    public void requestBindPhone(String phone, String pCode) {

        // An empty phone or pCode returns silently, with no request and no callback.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pCode)) {
            return;
        }

        resetState();

        // Unlike the account-info requests, this uses appendURLParam rather than the NoSign
        // variant.
        String bindUrl = URL.appendURLParam(getUrl());

        Map<String, String> aParams = buildBindParams(phone, pCode);

        request = new HttpsClient(responseListener);
        request.postForm(bindUrl, aParams);
    }

    public void setBindPhoneCallback(BindPhoneCallback bindCallback) {
        this.bindCallback = bindCallback;
    }

    /**
     * Takes one of the STEP_ constants and affects only requests made after the call.
     */
    public void setEvent(int type) {
        step = type;
    }
}
