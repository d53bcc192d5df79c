/*
 * When the warning dialog closes without confirmed[0] having been set by the continue button,
 * pauseAll is called.
 */
package com.torbedor.iReader.cartoon.download;

import android.content.DialogInterface;

import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

class NetworkWarnTaskDismissListener implements IDismissListener {

    private final NetworkWarnTask task;

    NetworkWarnTaskDismissListener(NetworkWarnTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog, Object obj) {
        if (!task.confirmed[0]) {
            task.manager.pauseAll();
        }
    }
}
