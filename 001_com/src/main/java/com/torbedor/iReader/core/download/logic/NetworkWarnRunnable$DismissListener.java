/*
 * Handles the dismissal of the non-Wi-Fi warning dialog: unless the continue button has set the
 * shared confirmed flag, closing the dialog stops all downloads.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.DialogInterface;

import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

class NetworkWarnRunnable$DismissListener implements IDismissListener {

    public final NetworkWarnRunnable outer;

    NetworkWarnRunnable$DismissListener(NetworkWarnRunnable outer) {
        this.outer = outer;
    }

    public void onDismiss(DialogInterface dialog, Object from) {
        // 如果用户选择不继续下载
        if (!outer.confirmed[0]) {
            outer.manager.stopAllDownloads();
        }
    }
}
