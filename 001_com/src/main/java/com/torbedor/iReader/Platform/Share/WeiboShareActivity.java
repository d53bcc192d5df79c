/*
 * Activity that takes a status text and an image path from its extras, registers with the Weibo
 * SDK and sends them as one WeiboMultiMessage. SDK results come in through onActivityResult or
 * onNewIntent, both passed to doResultIntent. The SDK's complete, cancel and error callbacks each
 * report to Share.onShareWeiboCallback with RESULT_OK, -2 or -3 and then finish. A second onResume
 * with no new intent also finishes the activity, without sending any callback.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.baidu.mobstat.IIgnoreAutoEvent;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import app.core.StatusBarHelper;

public class WeiboShareActivity extends Activity implements WbShareCallback, IIgnoreAutoEvent {

    private IWBAPI weiboApi;
    /**
     * Set in onNewIntent so a later onResume can tell a returned result from a plain return to
     * this activity.
     */
    private boolean newIntentReceived = false;
    private String statusText;
    private String picPath;
    /**
     * False until the first onResume; any later resume is treated as a return from the Weibo side.
     */
    private boolean resumed = false;

    /**
     * An empty text or path leaves that part out of the message, so both extras being empty sends
     * a message with no parts.
     */
    private void shareToWeibo(String pos, String data) {
        WeiboMultiMessage message = new WeiboMultiMessage();
        if (!TextUtils.isEmpty(pos)) {
            message.textObject = buildTextObject(pos);
        }
        if (!TextUtils.isEmpty(data)) {
            message.imageObject = buildImageObject(data);
        }
        weiboApi.shareMessage(WeiboShareActivity.this, message, false);
    }

    private TextObject buildTextObject(String statusText) {
        TextObject textObject = new TextObject();
        textObject.text = statusText;
        return textObject;
    }

    private ImageObject buildImageObject(String picPath) {
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = picPath;
        return imageObject;
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        weiboApi.doResultIntent(data, this);
    }

    @Override
    public void onCancel() {
        // -2 marks a cancelled share. onError reports -3 and onComplete reports RESULT_OK.
        Share.getInstance().onShareWeiboCallback(-2);
        finish();
    }

    @Override
    public void onComplete() {
        Share.getInstance().onShareWeiboCallback(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The title feature must be requested before super.onCreate sets up the window. Portrait
        // is locked only on non-tablet devices, and never on API level 26.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!Util.isTabletDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(icicle);
        if (StatusBarHelper.statusBarVersion >= 2) {
            StatusBarHelper.setTranslucent(WeiboShareActivity.this, 0, 0);
            StatusBarHelper.setStatusCover(WeiboShareActivity.this, ThemeUtil.needAddStatusCover());
        }
        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to share, so the activity closes without reporting any
        // result to Share.
        if (bundle == null) {
            finish();
            return;
        }
        String appId = ThirdAuthorUtil.getAppId(this, "weibo");
        AuthInfo mAuthInfo = new AuthInfo(this, appId, "http://", "follow_app_official_microblog");
        weiboApi = WBAPIFactory.createWBAPI(this);
        weiboApi.registerApp(this, mAuthInfo);
        weiboApi.setLoggerEnable(true);
        // Missing extras default to empty strings, which shareToWeibo treats as absent.
        statusText = bundle.getString("status", "");
        picPath = bundle.getString("pic", "");
        shareToWeibo(statusText, picPath);
    }

    @Override
    public void onError(UiError err) {
        Share.getInstance().onShareWeiboCallback(-3);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        weiboApi.doResultIntent(intent, this);
        newIntentReceived = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumed) {//onResume second,可能是接受newIntent之后，也可能用户取消分享导航到分享页面
            if (!newIntentReceived) {//如果没有接收newIntent说明是取消分享返回的
                finish();
            }
        } else {//第一次进来分享
            resumed = true;
        }
    }
}
