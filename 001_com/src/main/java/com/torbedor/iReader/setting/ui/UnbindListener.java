/*
 * Handles the answer to the confirm-unbind dialog for one platform: code 11 sends the unbind
 * request, and any other code puts that platform's switch back to checked.
 */
package com.torbedor.iReader.setting.ui;

import com.torbedor.iReader.account.UnbindOauth;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

class UnbindListener implements IDefaultFooterListener {
    public final AccountSafeFragment fragment;
    public final String thirdParty;

    public UnbindListener(AccountSafeFragment accountSafeFragment, String str) {
        this.fragment = accountSafeFragment;
        this.thirdParty = str;
    }

    @Override
    public void onEvent(int code, Object data) {
        if ((code == 11 ? 1 : 0) != 0) {
            // The progress dialog opened here is closed by UnbindResultCallback.onResult, whether
            // the request succeeds or fails.
            APP.showProgressDialog(APP.getString(R.string.login_phone_unbinding));
            UnbindOauth unbindOauth = new UnbindOauth();
            unbindOauth.setUnBindPhoneCallback(new UnbindResultCallback(this));
            unbindOauth.requestUnbind(this.thirdParty);
            return;
        }
        // The switch was already turned off by the user, so declining restores it without
        // triggering onCheckedChanged again.
        AccountSafeFragment.updateSwitch(this.fragment, "weixin".equals(this.thirdParty) ? AccountSafeFragment.getWeixinSwitch(this.fragment) : AccountSafeFragment.getQqSwitch(this.fragment), true);
    }
}
