/*
 * Asks the server to unbind a third-party login platform from the current account and reports the
 * outcome through an UnbindCallback. requestUnbind resets the inherited state, signs the account
 * and device parameters, and posts them. The shared responseListener passes a reply string to
 * parseLoginResponse, which turns the code and msg fields into a single onResult call. Results
 * that arrive while isNormalScene is false are dropped without a callback.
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

import app.core.NetCallback;

public class UnbindOauth extends AccountLoginBase {
    public interface UnbindCallback {
        void onResult(boolean success, String message);
    }

    public class UnbindParamKeys {
        public static final String USER_NAME = "userName";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String VERSION_ID = "versionId";
        public static final String CHANNEL_ID = "channelId";
        public static final String PLATFORM = "platform";
        public static final String TOKEN = "token";
    }

    private UnbindCallback unbindCallback;

    private HttpsClient request;

    /**
     * One listener per instance, reused by each HttpsClient that requestUnbind creates.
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
                case 0:
                    if (!isNormalScene()) {
                        return;
                    }
                    if (getUnbindCallback(UnbindOauth.this) != null) {
                        // On this branch the message is obj.toString(), not a server msg.
                        getUnbindCallback(UnbindOauth.this).onResult(false, obj.toString());
                    }
                    break;
            }
        }
    };

    public static UnbindCallback getUnbindCallback(UnbindOauth unbindOauth) {
        return unbindOauth.unbindCallback;
    }

    private String getUrl() {
        return URL.URL_ACCOUNT_K12_UNBIND_OAUTH;
    }

    private Map<String, String> buildUnbindParams(String platform) {
        ArrayMap<String, String> aParams = new ArrayMap<String, String>();
        aParams.put(UnbindParamKeys.USER_NAME, Account.getInstance().getkUser());
        aParams.put(UnbindParamKeys.TOKEN, Account.getInstance().getkToken());
        aParams.put(UnbindParamKeys.PLATFORM, platform);
        aParams.put(UnbindParamKeys.IMEI, DeviceInfor.getIMEI());
        aParams.put(UnbindParamKeys.DEVICE, DeviceInfor.mModelNumber);
        // userName, token, platform, imei and device are signed; channelId and versionId are put
        // afterwards, so the signing step does not see them.
        signParamsWithHash(aParams);

        aParams.put(UnbindParamKeys.CHANNEL_ID, Device.channel);
        aParams.put(UnbindParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);

        return aParams;
    }

    /**
     * A missing code counts as -1 and a missing msg as "". For example, {"code":0} gives
     * onResult(true, ""), while {"msg":"x"} gives onResult(false, "x"). On any throwable the
     * callback gets false with the message field as it stood.
     */
    @Override
    public boolean parseLoginResponse(String resultStr) {

        try {
            JSONObject res = new JSONObject(resultStr);
            mErrorno = res.optInt("code", -1);

            message = res.optString("msg", "");
            if (mErrorno != 0) {
                if (unbindCallback != null) {
                    unbindCallback.onResult(false, message);
                }
                return false;
            }

            if (unbindCallback != null) {
                unbindCallback.onResult(true, message);
            }

            return true;
        } catch (Throwable e) {
            if (unbindCallback != null) {
                unbindCallback.onResult(false, message);
            }
            LOG.e(e);
        }

        return false;
    }


    public void requestUnbind(String platform) {

        // A null or empty platform sends nothing and never calls the callback.
        if (TextUtils.isEmpty(platform)) {
            return;
        }

        resetState();

        // Uses appendURLParam, where the other account requests here use appendURLParamNoSign.
        String unbindUrl = URL.appendURLParam(getUrl());

        Map<String, String> aParams = buildUnbindParams(platform);

        request = new HttpsClient(responseListener);
        request.postForm(unbindUrl, aParams);
    }

    public void setUnBindPhoneCallback(UnbindCallback unbindCallback) {
        this.unbindCallback = unbindCallback;
    }
}
