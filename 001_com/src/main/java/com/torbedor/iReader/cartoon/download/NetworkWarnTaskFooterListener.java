/*
 * Handles the warning dialog's buttons. Id 12 calls pauseAll. Id 11 sets the shared confirmed flag
 * and the global wifiConfirmed, then runs onConfirm unless the network type is -1; in that case
 * only the toast is shown, though both flags stay set.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

class NetworkWarnTaskFooterListener implements IDefaultFooterListener {

    private final NetworkWarnTask task;

    NetworkWarnTaskFooterListener(NetworkWarnTask task) {
        this.task = task;
    }

    @Override
    public void onEvent(int id, Object obj) {
        // 12：取消，11：继续下载
        if (id == 12) {
            task.manager.pauseAll();
        } else if (id == 11) {
            task.confirmed[0] = true;
            CartoonDownloadManager.wifiConfirmed = true;
            int netType = Device.getNetType();
            if (netType == -1) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            if (task.onConfirm != null) {
                task.onConfirm.run();
            }
        }
    }
}
