/*
 * Posted after a failed unbind. It sets the switch back to checked without firing the change
 * listener; "weixin" picks the WeChat switch and any other platform picks the QQ switch.
 */
package com.torbedor.iReader.setting.ui;

class RestoreSwitchRunnable implements Runnable {
    public final UnbindResultCallback callback;

    public RestoreSwitchRunnable(UnbindResultCallback unbindResultCallback) {
        this.callback = unbindResultCallback;
    }

    @Override
    public void run() {
        AccountSafeFragment.updateSwitch(this.callback.listener.fragment, "weixin".equals(this.callback.listener.thirdParty) ? AccountSafeFragment.getWeixinSwitch(this.callback.listener.fragment) : AccountSafeFragment.getQqSwitch(this.callback.listener.fragment), true);
    }
}
