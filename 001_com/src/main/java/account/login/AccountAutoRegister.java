/*
 * Registers an account for this device with the server in two stages. startK12Register posts
 * signed device parameters to the K12 endpoint, and startAutoRegister posts the same parameters to
 * the auto-register endpoint. The K12 path falls back to startAutoRegister when its response
 * parses as a failure or when event 0 arrives. startAutoRegister calls itself again on event 0
 * until the instance's retryCount, which both paths share, reaches MAX_RETRY_COUNT. A successful
 * parse writes the new name, type, nick, token and phone into Account, sets the zyeid, and stamps
 * the static lastRegisterTime, which blocks another K12 start for RETRY_INTERVAL_MS.
 */
package account.login;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountAutoRegister extends AccountTask {
    /**
     * Tracing the counter: when the K12 request gets event 0, retryCount goes from 0 to 1 and one
     * auto-register request starts. Two more event-0 failures take it to 3, and the next one
     * reports false with -1, so that is three auto-register attempts. When the K12 response
     * instead parses as a failure, the fallback does not increment, so up to four auto-register
     * attempts run.
     */
    public static final int MAX_RETRY_COUNT = 3; // 最大重试次数
    /**
     * 2 * 60 * 1000 = 120000 ms. The gate compares the absolute difference, so a clock set
     * backwards also blocks within 120000 ms of the stamp.
     */
    public static final int RETRY_INTERVAL_MS = 2 * 60 * 1000; // 两次注册的最短间隔（2分钟）
    /**
     * Replaced on every attempt, including retries, so it holds only the most recent client.
     */
    public HttpsClient httpTask;
    public ActionCallback callback;
    /**
     * Static, so this guard is shared by every instance. Only startK12Register sets it;
     * startAutoRegister never checks it and clears it when the fallback finishes.
     */
    public volatile static boolean registering = false; // 是否正在进行注册
    /**
     * Static, so a success on any instance gates K12 starts on every instance. It is written only
     * after a successful parse. The start value 0 lets the first call through because current
     * epoch milliseconds are far beyond 120000.
     */
    public static long lastRegisterTime = 0; // 上次注册成功的时间戳
    /**
     * Not reset by either start method, so a second run on the same instance continues from the
     * previous count.
     */
    public int retryCount = 0; // 重试计数
    
    /**
     * 注册相关请求参数键常量
     */
    public class RegisterParamKeys {
        public static final String KEY_IMEI = "imei";
        public static final String KEY_DEVICE = "device";
        public static final String KEY_CLIENT_ID = "client_id";
        public static final String KEY_CHANNEL_ID = "channel_id";
        public static final String KEY_VERSION_ID = "version_id";
        public static final String KEY_IS_CREATE_ZYEID = "is_create_zyeid";
    }
    
    /**
     * 自动注册响应数据键常量
     */
    public class AutoRegisterResponseKeys {
        public static final String KEY_STATUS = "Status";
        public static final String STATUS_OK = "OK";
        public static final String KEY_DATA = "Data";
        public static final String KEY_USER_NAME = "UserName";
        public static final String KEY_RGT = "Rgt";
        public static final String KEY_NICK_NAME = "NickName";
        public static final String KEY_USER_TOKEN = "UserToken";
        public static final String KEY_ZYEID = "zyeid";
        public static final String KEY_USER_INFO = "userInfo";
        public static final String KEY_PHONE = "phone";
    }
    
    /**
     * K12注册响应数据键常量
     */
    public class K12ResponseKeys {
        public static final String KEY_CODE = "code";
        public static final String KEY_BODY = "body";
        public static final String KEY_NAME = "name";
        public static final String KEY_REG_TYPE = "reg_type";
        public static final String KEY_NICK = "nick";
        public static final String KEY_ZYEID = "zyeid";
        public static final String KEY_PHONE = "phone";
    }
    
    /**
     * signParams receives the map only after all six entries are in it. OAuthUnbinder, by
     * contrast, adds two of its keys after signing.
     */
    private Map<String, String> buildRegisterParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(RegisterParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
        params.put(RegisterParamKeys.KEY_CLIENT_ID, Account.getInstance().getUserId());
        params.put(RegisterParamKeys.KEY_CHANNEL_ID, Device.channel);
        params.put(RegisterParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(RegisterParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
        params.put(RegisterParamKeys.KEY_IS_CREATE_ZYEID, "1");
        signParams(params);
        return params;
    }

    /**
     * Expects {"code": 0, "body": {...}}. errorCode is written before anything else, so a nonzero
     * code stays in errorCode for the fallback's failure report. A missing code, name or reg_type
     * throws, is logged and returns false. Optional fields default to "".
     */
    private boolean parseK12RegisterBody(String data) {
        try {
            JSONObject json = new JSONObject(data);
            errorCode = json.getInt(K12ResponseKeys.KEY_CODE);
            if (errorCode != 0) {
                return false;
            }
            JSONObject body = json.getJSONObject(K12ResponseKeys.KEY_BODY);
            String newName = body.getString(K12ResponseKeys.KEY_NAME);
            String type = body.getString(K12ResponseKeys.KEY_REG_TYPE);
            String nick = body.optString(K12ResponseKeys.KEY_NICK, "");
            String zyEid = body.optString(K12ResponseKeys.KEY_ZYEID, "");
            String phone = body.optString(K12ResponseKeys.KEY_PHONE, "");
            // A veto from accountChangeCallback counts as a parse failure, so in startK12Register
            // it triggers the auto-register fallback.
            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), newName)) {
                return false;
            }
            String password = "";
            String local = null;
            // The K12 body carries no token, so the account is updated with an empty one. The
            // auto-register parser passes UserToken instead.
            String token = "";
            Account.getInstance().updateAccountDetails(password, password, local, newName, type, nick, token, phone);
            Account.getInstance().setZyEid(zyEid);
            return true;
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Expects {"Status": "OK", "Data": {...}}, with the status compared ignoring case. Unlike the
     * K12 parser, this never writes errorCode, so on failure the caller reports whatever errorCode
     * already held. phone comes from Data.userInfo.phone and stays empty when userInfo is absent.
     */
    private boolean parseAutoRegisterBody(String response) {
        try {
            // A top-level value that is not an object fails the cast, which the catch turns into
            // false.
            JSONObject in = (JSONObject) new JSONTokener(response).nextValue();
            String staus = in.getString(AutoRegisterResponseKeys.KEY_STATUS);
            if (staus == null) {
                return false;
            }
            // Any other status skips the block and returns false without touching Account.
            if (staus.equalsIgnoreCase(AutoRegisterResponseKeys.STATUS_OK)) {
                JSONObject data = in.getJSONObject(AutoRegisterResponseKeys.KEY_DATA);
                String newName = data.getString(AutoRegisterResponseKeys.KEY_USER_NAME);
                String type = data.getString(AutoRegisterResponseKeys.KEY_RGT);
                String nick = data.optString(AutoRegisterResponseKeys.KEY_NICK_NAME, "");
                String token = data.optString(AutoRegisterResponseKeys.KEY_USER_TOKEN, "");
                String zyEid = data.optString(AutoRegisterResponseKeys.KEY_ZYEID, "");
                String phone = "";
                JSONObject userInfo = data.optJSONObject(AutoRegisterResponseKeys.KEY_USER_INFO);
                if (userInfo != null) {
                    phone = userInfo.optString(AutoRegisterResponseKeys.KEY_PHONE, "");
                }
                if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), newName)) {
                    return false;
                }
                String password = "";
                String local = null;
                Account.getInstance().updateAccountDetails(password, password, local, newName, type, nick, token, phone);
                Account.getInstance().setZyEid(zyEid);
                return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * 发起自动注册请求，出错时最多重试 MAX_RETRY_COUNT 次。
     */
    private void startAutoRegister() {
        // 记录请求开始时间
        markRequestStart();
        
        httpTask = new HttpsClient(new NetCallback() {
            @Override   
            public void onResult(int event, Object object) {
                switch (event) {
                    // When the request is no longer valid according to markRequestStart's
                    // bookkeeping, the guard is released and neither a retry nor a callback
                    // happens.
                    case 0:
                        // 请求已失效则直接返回
                        if (!isRequestValid()) {
                            registering = false;
                            return;
                        }
                        if(retryCount < MAX_RETRY_COUNT){
                            retryCount++;
                            // Each retry rebuilds the client, calls markRequestStart again and
                            // calls onStop again before posting.
                            startAutoRegister();
                        }else{
                            registering = false;
                            if (callback != null) {
                                callback.onResult(false, -1);
                            }
                        }
                        break;
                    case 5: {
                        // 标记注册完成
                        registering = false;
                        // 请求已失效则直接返回
                        if (!isRequestValid()) {
                            return;
                        }
                        String data = (String) object;          
                        boolean bRet = parseAutoRegisterBody(data);
                        if(callback != null){
                            // On success the code reported is 0. On failure it is whatever
                            // errorCode held, because this parser never writes it.
                            callback.onResult(bRet, bRet ? 0 : errorCode);
                        }
                        if(bRet){
                            // Stamped after the callback, while the K12 path stamps before its
                            // callback.
                            lastRegisterTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }       
        });
                
        Map<String, String> param = buildRegisterParams();
        if(callback != null){
            callback.onStop();
        }
        // onStop fires before every post, so a caller sees it once per attempt.
        httpTask.postForm(URL.appendURLParamNoSign(URL.URL_AUTO_REGISTER), param);
    }
    
    /**
     * 发起 K12 注册请求。
     * 正在注册中，或距上次注册成功不足 RETRY_INTERVAL_MS 时不发起；
     * 失败时改用自动注册接口重试。
     */
    public void startK12Register() {
        // 检查是否正在注册或距离上次注册时间太短
        if (registering || Math.abs(System.currentTimeMillis() - lastRegisterTime) < RETRY_INTERVAL_MS) {
            return;
        }

        // 标记正在注册
        registering = true;
        // registering stays set while a fallback runs and is cleared when the whole chain
        // finishes.
        httpTask = new HttpsClient(new NetCallback() {
            @Override   
            public void onResult(int event, Object object) {
                switch (event) {
                    case 0:
                        // Shares retryCount with startAutoRegister, so failures on both endpoints
                        // draw from one budget.
                        if(retryCount < MAX_RETRY_COUNT){
                            retryCount++;
                            startAutoRegister();
                        }else{
                            // 标记注册完成
                            registering = false;
                            if (callback != null) {
                                callback.onResult(false, -1);
                            }
                        }
                        break;
                    case 5: {
                        String data = (String) object;          
                        boolean bRet = parseK12RegisterBody(data);
                        if(!bRet){
                            // The fallback does not use a retry, and registering stays true until
                            // the auto-register callback clears it.
                            startAutoRegister();
                        }else{
                            // 标记注册完成
                            registering = false;
                            lastRegisterTime = System.currentTimeMillis();
                            if(callback != null){
                                // errorCode is 0 here, because parseK12RegisterBody returns true
                                // only after reading a zero code.
                                callback.onResult(bRet, errorCode);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }       
        });
                
        Map<String, String> param = buildRegisterParams();
        if(callback != null){
            callback.onStop();
        }
        // This path never calls markRequestStart or isRequestValid, so a K12 response is handled
        // whatever its age.
        httpTask.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_REGIST), param);
    }
    
    /**
     * Must be set before starting, because onStop and onResult read the field when they fire.
     */
    public void setCallback(ActionCallback cb) {
        callback = cb;
    }
}
