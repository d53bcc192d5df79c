/*
 * Shows the non-WiFi confirmation dialog on the current activity when runWithWifiWarning posts it,
 * and attaches footer and dismiss listeners that share this object's confirmed flag and onConfirm.
 * If there is no current activity, or it is not an ActivityBase, nothing is shown and onConfirm
 * never runs, so the deferred command is dropped.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.read.edu.R;

class NetworkWarnTask implements Runnable {

    final CartoonDownloadManager manager;
    final boolean[] confirmed;
    final Runnable onConfirm;

    NetworkWarnTask(CartoonDownloadManager manager, boolean[] confirmed, Runnable onConfirm) {
        this.manager = manager;
        this.confirmed = confirmed;
        this.onConfirm = onConfirm;
    }

    @Override
    public void run() {
        if (APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof ActivityBase)) {
            return;
        }
        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(new NetworkWarnTaskFooterListener(this));
        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new NetworkWarnTaskDismissListener(this));
        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "取消", "继续下载", true, true);
    }
}
