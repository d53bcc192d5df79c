/*
 * Removes a third-party platform binding from the current account. unbindOAuth calls
 * markRequestStart and posts signed account and device parameters to the unbind URL.
 * responseListener discards any result that isRequestValid rejects. Otherwise it passes event 0's
 * payload text to callback, or hands the body to parseResponse, which treats code 0 as success and
 * passes msg to callback. The result is kept in errorCode and errorMsg.
 */
package account.login;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

import org.json.JSONObject;

/**
 * 第三方登录解除绑定类。
 * 提供第三方账户解除绑定功能，支持回调通知解绑结果。
 * 继承自AccountTask，实现解除绑定的具体逻辑。
 */
public class OAuthUnbinder extends AccountTask {
    public HttpsClient httpTask;
    public UnbindCallback callback;

    /**
     * 解除绑定结果回调接口。
     */
    public interface UnbindCallback {
        /**
         * 当解除绑定操作完成时调用。
         * @param success 是否解除绑定成功
         * @param message 提示信息，可能为成功消息或错误信息
         */
        void onResult(boolean success, String message);
    }

    /**
     * 解除绑定请求 参数键常量。
     */
    public class UnbindParamKeys {
        public static final String KEY_IMEI = "imei";
        public static final String KEY_DEVICE = "device";
        public static final String KEY_CHANNEL_ID = "channelId";
        public static final String KEY_VERSION_ID = "versionId";
        public static final String KEY_USER_NAME = "userName";
        public static final String KEY_TOKEN = "token";
        public static final String KEY_PLATFORM = "platform";
    }

    /**
     * HTTP请求监听器，处理网络请求结果。
     */
    public NetCallback responseListener = new NetCallback() {
        @Override    
        public void onResult(int event, Object object) {
            switch (event) {
                case 0:
                    if (!isRequestValid()) {
                        return;
                    }
                    if (callback != null) {
                        // The failure payload's text becomes the message.
                        callback.onResult(false, object.toString());
                    }
                    break;
                case 5: {
                    if (!isRequestValid()) {
                        return;
                    }
                    String data = (String) object;           
                    parseResponse(data);
                    break;
                }
            }       
        }
    };

    /**
     * 构建解除绑定请求参数。
     * @param type 要解除绑定的第三方账户类型
     * @return 参数键值对的Map对象
     */
    private Map<String, String> buildUnbindParams(String type) {
        // channelId and versionId are put after signParams, so only the first five keys are
        // present when it runs.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(UnbindParamKeys.KEY_USER_NAME, Account.getInstance().getUserKey());
        params.put(UnbindParamKeys.KEY_TOKEN, Account.getInstance().getUserKen());
        params.put(UnbindParamKeys.KEY_PLATFORM, type);
        params.put(UnbindParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
        params.put(UnbindParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
        signParams(params);
        params.put(UnbindParamKeys.KEY_CHANNEL_ID, Device.channel);
        params.put(UnbindParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        return params;
    }

    /**
     * 获取解除绑定API地址。
     * @return 解除绑定API的URL地址
     */
    private String getUnbindUrl() {
        return URL.URL_ACCOUNT_K12_UNBIND_OAUTH;
    }

    /**
     * 解析服务器响应数据并通知回调。
     * @param data 服务器返回的JSON数据
     * @return 如果解析成功并且解绑成功则返回true，否则返回false
     */
    @Override
    public boolean parseResponse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing code becomes -1, which is reported as a failure.
            errorCode = json.optInt("code", -1);
            errorMsg = json.optString("msg", "");
            if (errorCode == 0) {
                if (callback != null) {
                    callback.onResult(true, errorMsg);
                } 
                return true;
            } else {
                if (callback != null) {
                    callback.onResult(false, errorMsg);
                } 
            }
            return false; 
        } catch (Throwable e) {
            // On a parse exception the message is whatever errorMsg held before, because the
            // exception is thrown before errorMsg is assigned.
            if (callback != null)
                callback.onResult(false, errorMsg);
            LOG.e(e);
        }
        return false;
    }

    /**
     * 设置解除绑定结果回调。
     * @param cb 解除绑定回调接口实现
     */
    public void setCallback(UnbindCallback cb) {
        callback = cb;
    }
    
    /**
     * 执行解除绑定操作。
     * @param type 要解除绑定的第三方账户类型
     */
    public void unbindOAuth(String type) {
        // A null or empty platform returns without a request or a callback.
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // 记录请求开始时间
        markRequestStart();
        // Uses appendURLParam, while the registration and OAuth requests use appendURLParamNoSign.
        String url = URL.appendURLParam(getUnbindUrl());
        Map<String, String> param = buildUnbindParams(type);
        // Each call creates a new client and reuses the one shared listener.
        httpTask = new HttpsClient(responseListener);
        httpTask.postForm(url, param);
    }
}
