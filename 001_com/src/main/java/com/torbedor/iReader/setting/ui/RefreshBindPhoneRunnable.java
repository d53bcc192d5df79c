/*
 * Posted after a successful unbind; it redraws the account screen from the already-cleared Account
 * cache with no server query, reaching the fragment through callback.listener.
 */
package com.torbedor.iReader.setting.ui;

class RefreshBindPhoneRunnable implements Runnable {
    public final UnbindResultCallback callback;

    public RefreshBindPhoneRunnable(UnbindResultCallback unbindResultCallback) {
        this.callback = unbindResultCallback;
    }

    @Override
    public void run() {
        AccountSafeFragment.refreshBindPhoneData(this.callback.listener.fragment, false);
    }
}
