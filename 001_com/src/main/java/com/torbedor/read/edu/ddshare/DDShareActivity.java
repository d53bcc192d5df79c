/*
 * Handles callbacks from the DingTalk share SDK. onCreate passes the launching intent to the SDK
 * with this activity as the handler, and the SDK then calls onResp. Auth responses only close the
 * screen. Every other response becomes a toast and a status code on the Share singleton, which is
 * then recycled before the activity finishes.
 */
package com.torbedor.read.edu.ddshare;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.baidu.mobstat.IIgnoreAutoEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StatusBarHelper;

public class DDShareActivity extends Activity implements IDDAPIEventHandler, IIgnoreAutoEvent {

    private IDDShareApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before any content is added to the window, so it comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait except on API level 26 (O); tablets keep their default
        // orientation.
        if (!Util.isTabletDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        if (StatusBarHelper.styleLevel >= 2) {
            StatusBarHelper.applyStatusBar(this, 0, 0);
            StatusBarHelper.applyStatusCover(this, ThemeUtil.needAddStatusCover());
        }
        try {
            api = DDShareApiFactory.createDDShareApi(this, "YOUR_DINGTALK_APP_ID",
                    false);
            // Routes the intent's payload back into onResp or onReq on this object; if creating
            // the API or dispatching throws, the error is only logged.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int errorCode = baseResp.mErrCode;
        // Type 100 with a SendAuth.Resp is an auth result; it gets no status update and goes
        // straight to finish.
        if (baseResp.getType() == 100 // 授权请求的Resp type值为100
                && baseResp instanceof SendAuth.Resp) { // 不需要我们进行特殊处理，只管返回即可
        } else {
            String msg = null;
            int result = 1;
            // Maps the SDK error code to a status: 0 gives result 0 with the success text, -2
            // gives 2 with the cancel text, and any other code also gives 2 with the failure text.
            switch (errorCode) {
                case 0:
                    result = 0;
                    msg = APP.getString(R.string.share_success);
                    break;
                case -2:
                    result = 2;
                    msg = APP.getString(R.string.user_cancel);
                    break;

                default:
                    result = 2;
                    msg = APP.getString(R.string.share_fail);
                    break;
            }
            APP.showToast(msg);
            Share.getInstance().setSharedStatus(result);
            Share.getInstance().recycle();
        }

        // Reached on both branches, so the activity closes after any response.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }
}
