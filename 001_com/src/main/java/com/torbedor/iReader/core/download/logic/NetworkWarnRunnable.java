/*
 * Shows the non-Wi-Fi warning dialog on the current activity and attaches the footer and dismiss
 * listeners to this object. Its fields hold the manager, the confirmed flag that the two listeners
 * share, and the work to run once the user confirms.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.read.edu.R;

class NetworkWarnRunnable implements Runnable {

    public final BatchDownloaderManager manager;
    public final boolean[] confirmed;
    public final Runnable continueTask;

    NetworkWarnRunnable(BatchDownloaderManager manager, boolean[] confirmed, Runnable continueTask) {
        this.manager = manager;
        this.confirmed = confirmed;
        this.continueTask = continueTask;
    }

    public void run() {
        // When there is no current activity, or it is not an ActivityBase, no dialog appears, so
        // the deferred work does not run and downloads are not stopped.
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                    .setListenerResult(new NetworkWarnRunnable$FooterListener(this));
            ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                    .setDismissListener(new NetworkWarnRunnable$DismissListener(this));

            ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                    .showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi),
                            APP.getString(R.string.ask_tital), "取消", "继续下载", true, true);
        }
    }
}
