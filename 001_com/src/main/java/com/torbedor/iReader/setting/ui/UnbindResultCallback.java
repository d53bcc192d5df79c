/*
 * Receives the unbind result. It first hides the progress dialog opened by UnbindListener. On
 * success it clears the matching binding in the cached Account and posts a refresh from that
 * cache. On failure it shows the returned message and posts a runnable that checks the switch
 * again.
 */
package com.torbedor.iReader.setting.ui;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.UnbindOauth;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.read.edu.R;

class UnbindResultCallback implements UnbindOauth.UnbindCallback {
    public final UnbindListener listener;

    public UnbindResultCallback(UnbindListener unbindListener) {
        this.listener = unbindListener;
    }

    @Override
    public void onResult(boolean z, String str) {
        APP.hideProgressDialog();
        if (z) {
            APP.showToast(APP.getString(R.string.login_phone_unbind_succ));
            if ("weixin".equals(this.listener.thirdParty)) {
                // The cache must be cleared before the posted refresh runs: that refresh skips the
                // server query, so the empty cached value is what turns the switch off.
                Account.getInstance().setBindWechat("");
            } else {
                Account.getInstance().setBindQQ("");
            }
            IreaderApplication.getInstance().post(new RefreshBindPhoneRunnable(this));
            return;
        }
        APP.showToast(str);
        IreaderApplication.getInstance().post(new RestoreSwitchRunnable(this));
    }
}
