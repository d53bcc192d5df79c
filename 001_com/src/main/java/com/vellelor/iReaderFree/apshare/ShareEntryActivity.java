/*
 * Receives the result of a share made through the Alipay share SDK. On creation it passes its
 * launch intent to the SDK's API object, which calls back onReq or onResp with this activity as
 * the handler. onResp maps the SDK error code to a message, tells the Share singleton about
 * success, releases that singleton, shows a toast and closes.
 */
package com.vellelor.iReaderFree.apshare;

import android.content.Intent;
import android.os.Bundle;

import com.alipay.share.sdk.openapi.BaseReq;
import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

import app.core.AlipayApiHelper;

public class ShareEntryActivity extends ActivityBase implements IAPAPIEventHandler {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = getIntent();
        AlipayApiHelper.getIAPApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        int result = 0;

        // Only code 0 notifies Share of success; any code other than 0, -2, -3 or -4 (for example
        // -5) shows the unknown-error message.
        switch (resp.errCode) {

            case 0:
                result = R.string.errcode_success;
                Share.getInstance().onShareApSuccess();
                break;

            case -2:
                result = R.string.errcode_cancel;

                break;

            case -4:
                result = R.string.errcode_deny;
                break;

            case -3:
                result = R.string.errcode_send_fail;
                break;

            default:
                result = R.string.errcode_unknown;
                break;
        }

        // Recycling runs after the switch for every code, so the Share state is released whether
        // the share worked or not.
        Share.getInstance().recycle();
        APP.showToast(result);
        finish();
    }
}
