package com.torbedor.iReader.Platform.Share;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/**
 * Hands the message back to Share.onShare with a fresh ShareStatus for WEIXIN, WEIXIN_FRIEND and
 * WEIBO. A note (after its editor) asks its status for the channel chooser.
 */
public class ChannelShare extends ShareBase {
    public ChannelShare(Context context, MessageReq message)
    {
        super(context, message);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void share() {
        switch (message.mEnum) {

            case WEIXIN:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIXIN, message, new ShareStatus());
                break;
            case WEIXIN_FRIEND:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIXIN_FRIEND, message, new ShareStatus());
                break;
            case WEIBO:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIBO, message, new ShareStatus());
                break;

            case NOTE:
                notifyShareStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void login() {

    }

    @Override
    public void notifyShareStatus() {

        super.notifyShareStatus();
    }
}
