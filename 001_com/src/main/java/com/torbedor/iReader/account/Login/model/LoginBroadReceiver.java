/*
 * Turns a login-result broadcast into a call on a LoginReceiverListener. onReceive reads two
 * boolean extras from the intent and uses them to pick which listener method receives the success
 * flag. The listener is fixed in the constructor, and with a null listener every broadcast is
 * ignored.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

/**
 * 登录页广播接收器
 * 功能：接收登录结果的广播，并通知监听器进行相应处理
 */
public class LoginBroadReceiver extends ActionObservable.ActionReceiver {
    // 监听器：处理登录结果通知
    private LoginReceiverListener listener;
    // 常量定义
    public static final String ACTION_LOGIN_FINISH = "MSG_NOTIFIY_LOGIN_FINISH";
    public static final String ACTION_CHANGE_PWD_SUCCESS = "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS";
    public static final String EXTRA_LOGIN_SUCCESS = "loginSuccess";
    public static final String EXTRA_NEED_FINISH_ANIMATION = "needFinishAnimation";
    public static int sLoginCode = 100000;
    
    /**
     * 构造函数
     * @param listener 登录结果监听器
     */
    public LoginBroadReceiver(LoginReceiverListener listener) {
        this.listener = listener;
    }
    
    /**
     * 登录结果监听器接口
     */
    public interface LoginReceiverListener {
        /**
         * 通知登录完成
         * @param success 是否登录成功
         */
        void onLoginFinished(boolean success);
        
        /**
         * 通知登录完成（需要结束动画）
         * @param success 是否登录成功
         */
        void onLoginFinishedWithAnimation(boolean success);
    }
    
    /**
     * 接收广播消息
     * @param context 上下文
     * @param intent intent对象
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.listener != null) {
            // Both extras default to false, so an intent without them reports a failed login
            // through onLoginFinished.
            boolean loginSuccess = intent.getBooleanExtra(EXTRA_LOGIN_SUCCESS, false);
            boolean needAnimation = intent.getBooleanExtra(EXTRA_NEED_FINISH_ANIMATION, false);
            
            // Only the animation extra picks the method; the success value goes unchanged to
            // whichever one is called.
            if (needAnimation) {
                this.listener.onLoginFinishedWithAnimation(loginSuccess);
            } else {
                this.listener.onLoginFinished(loginSuccess);
            }
        }
    }
}
