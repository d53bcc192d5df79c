package com.torbedor.iReader.account.Login.ui;

/**
 * Callback reporting which login channel the user picked.
 */
public interface ChannelLoginListener {

    void onChannelLogin(Channel channel);

    public enum Channel {
        qq,
        sina,
        torbedor,
        weixin,
        sms;
    }

}
