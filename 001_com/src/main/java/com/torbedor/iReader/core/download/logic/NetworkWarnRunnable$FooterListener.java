/*
 * Reacts to the warning dialog's buttons. Cancel stops all downloads. Continue sets the shared
 * confirmed flag, so the dismiss listener will not stop them, and allows non-Wi-Fi downloads for
 * the whole manager. It then runs the deferred work if a network is still available.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

class NetworkWarnRunnable$FooterListener implements IDefaultFooterListener {

    final NetworkWarnRunnable outer;

    NetworkWarnRunnable$FooterListener(NetworkWarnRunnable outer) {
        this.outer = outer;
    }

    public void onEvent(int eventType, Object from) {
        // 12: cancel, 11: continue downloading
        if (eventType == 12) {
            outer.manager.stopAllDownloads();
        } else if (eventType == 11) {
            outer.confirmed[0] = true;
            BatchDownloaderManager.setWifiAllowed(true);

            // The network is checked again because the connection can be lost while the dialog is
            // open.
            int currentNetType = Device.getNetType();
            if (currentNetType == BatchDownloaderManager.NET_TYPE_INVALID) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            if (outer.continueTask != null) {
                outer.continueTask.run();
            }
        }
    }
}
