/*
 * Runs a third-party authorization through ThirdAuthManager and forwards the resulting uid and
 * access token to either the login or the bind endpoint. The mode depends on authType, which
 * handleAuthResult reads when the result arrives, so setAuthType and setCallback must come before
 * start. Bind reports onStart, then a success flag and the server's msg, to callback. Login never
 * touches callback: on code 0 it builds a UserInfo and hands it to host, on 26003 it shows a
 * dialog that can open a claim page, and otherwise it shows a toast. release detaches the same
 * authListener instance that start registered.
 */
package account.login;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

import org.json.JSONObject;

import router.PageRouter;

import app.thirdauth.AuthCallback;
import app.thirdauth.AuthToken2;
import app.thirdauth.ThirdAuthManager;

/**
 * 第三方授权回调处理类。
 * 处理第三方登录和绑定操作的回调结果，通知上层调用者登录/绑定状态。
 */
public class AuthorCallbackBundler {
    /** 授权类型：登录 */
    public static final int TYPE_LOGIN = 0;
    
    /** 授权类型：绑定 */
    public static final int TYPE_BIND = 1;
    
    /** 字符串回调接口 */  
    public StringUtil callback;
    
    /** 授权类型，默认为登录 */
    public int authType = TYPE_LOGIN;

    /** 登录任务宿主 */
    public PlatformLoginTask host;

    /**
     * 构造函数，创建授权回调处理实例。
     *
     * @param host 登录任务宿主，用于执行登录/绑定操作
     */
    public AuthorCallbackBundler(PlatformLoginTask host) {
        // host may be null. loginByOAuth then parses a successful response but logs nobody in.
        this.host = host;
    }
    
    /**
     * 启动第三方授权流程。
     *
     * @param activity 当前上下文，用于启动授权
     * @param authorType 授权平台标识
     */
    public void start(Context activity, String authorType) {
        // authListener is a single field instance, so release can remove exactly the listener
        // registered here.
        ThirdAuthManager.startAuth(activity, authorType, authListener);
    }
    
    /**
     * 授权结果监听器，交由 handleAuthResult 处理。
     */   
    public AuthCallback authListener = new AuthCallback() {
        @Override
        public void onAuthResult(String authorType, int result,
                AuthToken2 acctoken, String error) {
            // The platform string arrives as the first parameter, which in handleAuthResult is
            // named authType and shadows the mode field of the same name.
            handleAuthResult(authorType, result, acctoken, error);
        }
    };

    /**
     * 释放资源，移除授权监听器。
     */
    public void release() { 
        ThirdAuthManager.removeCallback(authListener);
    }

    /**
     * 处理授权结果。
     *
     * @param authType 授权类型
     * @param result 授权结果
     * @param acctoken 授权令牌
     * @param error 错误信息
     */
    private void handleAuthResult(String authType, int result, AuthToken2 acctoken, String error) {
        // 授权成功
        if (result == 1) {
            // Only result 1 starts a request. Any other result reports its error text to callback
            // as a failure. acctoken is read without a null check on this path.
            String uid = acctoken.uid;
            String accessToken = acctoken.accessToken;
            // Converted only for the log line below.
            String expireTime = String.valueOf(acctoken.expiresIn);
            
            // this.authType is the login or bind mode, while the unqualified authType is the
            // platform string. A mode other than 0 or 1 starts no request.
            if (this.authType == TYPE_LOGIN) {
                loginByOAuth(authType, uid, accessToken);
            } else if (this.authType == TYPE_BIND) {
                bindByOAuth(authType, uid, accessToken);
            }
            
            LOG.I("Author", "AuthorCallbackBundler authorType:" + authType + " uid:" + uid + " expires:" + expireTime);
        } else if (callback != null) {
            callback.onResult(false, error);
        }
    }
    
    /**
     * 通过第三方授权进行绑定操作。
     *
     * @param authorType 授权类型
     * @param uid 用户ID
     * @param aToken 授权令牌
     */
    public void bindByOAuth(String authorType, String uid, String aToken) {
        // Only the bind path signals onStart. handleAuthResult's failure branch reports a result
        // without a preceding onStart.
        if (callback != null) {
            callback.onStart();
        }
        HttpsClient loader = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int event, Object data) {
                switch (event) {
                    case 0: {
                        // The failure payload's text becomes the message passed to callback.
                        LOG.E("AuthorCallbackBundler ", "bindByOAuth AuthorCallbackBundler EVENT_ON_ERROR data:" + data.toString());
                        if (callback != null) {
                            callback.onResult(false, data.toString());
                        }
                        break;
                    }
                    case 5: {
                        LOG.E("AuthorCallbackBundler ", "bindByOAuth AuthorCallbackBundler EVENT_ON_FINISH_STRING data:" + data.toString());
                        try {
                            String result = (String) data;  
                            JSONObject json = new JSONObject(result);
                            // A missing code defaults to -1, so the callback receives false
                            // together with whatever msg was sent.
                            int code = json.optInt("code", -1);
                            String msg = json.optString("msg", "");
                            if (callback != null) {
                                callback.onResult(code == 0?true:false, msg);
                            }
                        } catch (Exception e) {
                            // Unparsable JSON is reported as a failure with an empty message.
                            if (callback != null) {
                                callback.onResult(false, "");
                            }
                            LOG.e(e);
                        }
                        break;
                    }
                }
            }
        });
        
        loader.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_BINDBYOAUTH), buildAuthParams(false, authorType, uid, aToken));
    }
    
    /**
     * 通过第三方授权进行登录操作。
     *
     * @param authorType 授权类型
     * @param uid 用户ID
     * @param at 授权令牌
     */
    public void loginByOAuth(String authorType, String uid, String at) {
        // Outcomes here go to host, dialogs and toasts, never to callback.
        HttpsClient loader = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int event, Object data) {
                switch (event) {
                    case 0:
                        LOG.E("AuthorCallbackBundler ", "get AuthorCallbackBundler EVENT_ON_ERROR data:" + data.toString());
                        // Event 0 is only logged, so the user gets no feedback from this path.
                        break;
                    case 5: {
                        LOG.E("AuthorCallbackBundler ", "get AuthorCallbackBundler EVENT_ON_FINISH_STRING");
                        try {
                            String result = (String) data;   
                            JSONObject json = new JSONObject(result);
                            int code = json.optInt("code", -1);
                            String msg = json.optString("msg");
                            if (code == 0) {                              
                                // userName, token, uid and authToken are required. If uid or
                                // authToken is missing, host already holds the new userInfo,
                                // avatar and nick before the exception is logged.
                                JSONObject body = json.getJSONObject("body");
                                if (host != null) {
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.userName = body.getString("userName");
                                    // The server's token field is stored as zyeId.
                                    userInfo.zyeId = body.getString("token");
                                    String usrMsg = body.optString("usrMsg");
                                    // usrMsg is "" when absent, and parseJson fills the remaining
                                    // profile fields, such as avatar and nick, from it.
                                    UserInfo.parseJson(usrMsg, userInfo);
                                    host.userInfo = userInfo;
                                    host.setAvatar(userInfo.avatar);
                                    host.setNick(userInfo.nick);
                                    host.login("k12", 0, body.getString("uid"), body.getString("authToken"), String.valueOf(0));
                                }
                            } else if(code == 26003){
                                // Optional, so the claim page opens only when the body is present.
                                final JSONObject bodyObject = json.optJSONObject("body");
                                APP.showDialog("", msg, R.array.alert_logoff_dialog,

                                        new IDefaultFooterListener() {
                                            @Override
                                            public void onEvent(int code, Object object) {
                                                try {
                                                    switch (code) {
                                                        // Only footer event 12 acts. Its URL is
                                                        // URL_USER_CLAIM with the userName appended, or with
                                                        // "" when the name is absent.
                                                        case 12:
                                                            if (bodyObject != null) {
                                                                String userName = bodyObject.optString("userName", "");
                                                                String url = URL.URL_USER_CLAIM + userName;
                                                                url = URL.appendURLParam(url);
                                                                PageRouter.openUrl(APP.getCurrActivity(), url, null, -1, true);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } catch (Throwable e) {
                                                    LOG.e(e);
                                                }
                                            }
                                        }, null);
                            } else {
                                // optString without a default yields "" when msg is missing, so
                                // the toast can be empty.
                                APP.showToast(msg);
                            }
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        break;
                    }
                }
            }
        });
        
        loader.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_LOGINBYOAUTH), buildAuthParams(true, authorType, uid, at));
    }
    
    /**
     * 构建授权请求参数。
     *
     * @param isLogin 是否为登录操作
     * @param type 授权类型
     * @param uid 用户ID
     * @param at 授权令牌
     * @return 授权请求参数
     */
    private ArrayMap<String, String> buildAuthParams(boolean isLogin, String type, String uid, String at) {
        ArrayMap<String, String> param = new ArrayMap<>();
        param.put("device", DeviceInfor.mModelNumber);
        if (!isLogin) {
            // Only binding identifies the current account. Login sends just the platform
            // credentials and device data.
            param.put("userName", Account.getInstance().getUserKey());
            param.put("token", Account.getInstance().getUserKen());
        }
        param.put("platform", type);
        param.put("uid", uid);
        param.put("authToken", at);
        param.put("channelId", Device.channel);
        param.put("versionId", Device.APP_UPDATE_VERSION);
        param.put("imei", DeviceInfor.getIMEI());
        param.put("pkgName", APP.getPackageName());
        // authMode is put after signing, so signParams never sees it.
        AccountTask.signParams(param);
        param.put("authMode", "token");
        return param;
    }
    
    /**
     * 设置授权类型。
     *
     * @param type 授权类型：0为登录，1为绑定
     */
    public void setAuthType(int type) {
        // Read when the authorization result arrives, not when start is called.
        authType = type;
    }
    
    /**
     * 设置字符串回调接口。
     *
     * @param cb 字符串回调接口实例
     */
    public void setCallback(StringUtil cb) {
        callback = cb;
    }
}
