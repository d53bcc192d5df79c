/*
 * Passes the message's circle info to a group-selection page in a plugin once the user is logged
 * in, and records a click for entries that carry a share URL.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import app.core.BehaviorEvent;
import app.core.ImageEntry;
import app.core.PageRouter;

public class GroupShare extends ShareBase {
    /**
     * Defaults to "{}", but the constructor overwrites it with message.mCircleInfo, whatever that
     * holds.
     */
    public String circleInfo = "{}";

    public GroupShare(Context context, MessageReq message) {
        super(context, message);
        circleInfo = message.mCircleInfo;
    }

    @Override
    public void share() {
        // When the user is not logged in, only the login screen opens; this call does not open the
        // group page after a later login.
        if (PluginRely.isLoginSuccess()) {
            String path = PageRouter.pluginUrl("pluginwebdiff_k12group") + "/SelectShareGroupFragment";
            Bundle b = new Bundle();
            b.putString("shareInfo", circleInfo);
            PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), path, b, 8471, true);
            // Share is recycled right after the page is launched with request code 8471, and only
            // then is the click reported.
            Share.getInstance().recycle();
            reportClick();
        } else {
            PluginRely.login(PluginRely.getCurrActivity());
        }

    }

    public void reportClick() {
        if (this.message instanceof ImageEntry && !TextUtils.isEmpty(((ImageEntry) this.message).shareUrl)) {
            BehaviorEvent event = new BehaviorEvent();
            event.page_key = "share_page";
            event.page_name = "分享页面";
            event.cli_res_type = "click_world";
            event.cli_res_name = "点击世界";
            event.shareUrl = ((ImageEntry) this.message).shareUrl;
            event.enterType = "enter_app";
            Util.clickEvent(event);
        }

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void login() {

    }
}
