/*
 * Receives the result of the chapter pack download started by BookDetailDownloadTask and shows a
 * toast only when it fails; success and obj are ignored.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.read.edu.R;

import app.core.TaskCallback;

class ChapPackCallback implements TaskCallback {

    public final BookDetailDownloadTask owner;

    public ChapPackCallback(BookDetailDownloadTask bookDetailDownloadTask) {
        this.owner = bookDetailDownloadTask;
    }

    @Override
    public void onResult(SerialTask task, boolean isSuccess, final Object obj) {
        if (!isSuccess) {
            APP.showToast(APP.getString(R.string.pack_accept_fail));
        }
    }
}
