package com.torbedor.iReader.account.Login.ui;

/**
 * Callback reporting which login channel the user picked.
 */
public interface ThirdLogin {

    void onChannelLogin(Platform channel);

    public enum Platform {
        qq,
        sina,
        torbedor,
        weixin,
        sms;
    }

}
