/*
 * Hands a share to an in-app group selection screen served by a plugin, passing the request's
 * circle info as JSON text under the key shareInfo. A logged-out user is sent to login instead,
 * and in that case nothing is opened or reported.
 */
package app.share;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import app.plugin.PluginUtil;

public class CircleShareHandler extends ShareHandler {

    /**
     * Starts as an empty JSON object, but the constructor always replaces it with mCircleInfo from
     * the request.
     */
    public String circleInfo = "{}";

    public CircleShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);
        circleInfo = messageReq.mCircleInfo;
    }

    @Override
    public void startShare() {
        if (PluginRely.isLoginSuccess()) {
            String url = PluginUtil.getPluginPath("pluginwebdiff_k12group") + "/SelectShareGroupFragment";
            Bundle bundle = new Bundle();
            bundle.putString("shareInfo", circleInfo);
            // 8471 is the request code the result comes back under; the shared Share instance is
            // recycled right after the launch.
            PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), url, bundle, 8471, true);
            Share.getInstance().recycle();

            reportWorldClick();
        } else {
            PluginRely.login(PluginRely.getCurrActivity());
        }
    }

    @Override
    public void doShare() {

    }

    @Override
    public boolean canShare() {
        return true;
    }

    public void reportWorldClick() {
        // A click event is reported only for a ShareImageRequest whose description is non-empty,
        // and that description is sent as the page source.
        if (messageReq instanceof ShareImageRequest) {
            String pageSource = ((ShareImageRequest) messageReq).description;
            if (!TextUtils.isEmpty(pageSource)) {
                ShareEventData data = new ShareEventData();
                data.page_key = "share_page";
                data.page_name = "分享页面";
                data.cli_res_type = "click_world";
                data.cli_res_name = "点击世界";
                data.pageSource = pageSource;
                data.eventType = "enter_app";

                Util.clickEvent(data);
            }
        }
    }
}
