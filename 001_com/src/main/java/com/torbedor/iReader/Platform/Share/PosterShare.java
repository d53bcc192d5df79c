/*
 * Shares a message as a poster by opening a PosterShareDialog over the current activity with the
 * poster URL, the title and a link picked by the message's subtype. No authorization is involved,
 * so isReady() is always true and login() does nothing.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import app.core.ImageEntry;

/**
 * 海报分享
 */
public class PosterShare extends ShareBase {

    public PosterShare(Context context, MessageReq message) {
        super(context, message);
    }

    @Override
    public void share() {
        if (message == null || APP.getCurrActivity() == null) {
            return;
        }

        // 检查海报图片和分享链接
        String posterUrl = message.mPosterUrl;
        // Stops only when all three hold: no poster URL, the message is an ImageEntry, and its
        // shareUrl is empty. Other message types go on even without a poster URL.
        if (TextUtils.isEmpty(posterUrl) && message instanceof ImageEntry && TextUtils.isEmpty(((ImageEntry) message).shareUrl)) {
            return;
        }

        // 创建并显示海报分享对话框
        PosterShareDialog dialog = new PosterShareDialog(APP.getCurrActivity());
        // The link stays null for message types that are neither ImageEntry nor MessageReqImage.
        String shareUrl = null;
        if (message instanceof ImageEntry) {
            shareUrl = ((ImageEntry) message).shareUrl;
        } else if (message instanceof MessageReqImage) {
            shareUrl = ((MessageReqImage) message).mExtraUrl;
        }
        dialog.setPosterData(posterUrl, message.mTitle, shareUrl);
        dialog.show();
    }

    @Override
    public boolean isReady() {
        // 海报分享直接显示对话框，默认准备就绪
        return true;
    }

    @Override
    public void login() {
        // 海报分享无需登录
    }
}
