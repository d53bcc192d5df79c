/*
 * Base for download screens that turn download-manager messages into row updates. handleMessage
 * claims six message codes and passes every other message to ActivityBase. Subclasses supply
 * updateDownloadItem to redraw the row for an event.
 */
package com.torbedor.iReader.cartoon.ui;

import android.os.Message;

import app.core.CartoonDownloadEvent;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;

abstract class CartoonDownloadBaseActivity extends ActivityBase {
    public abstract void updateDownloadItem(CartoonDownloadEvent mEvent);

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHadled = false;
        switch (msg.what) {
            // These three codes only redraw the row and leave the manager's task state as it is.
            case 910005:
            case 910006:
            case 910007:
            {
                updateDownloadItem((CartoonDownloadEvent) msg.obj);
                isHadled = true;
            }
            break;
            case 204:
            {
                // For this code, obj carries the cartoon id and arg1 carries the chapter id of the
                // task to pause; no row is redrawn.
                String cartoonId = (String) msg.obj;
                int chapterId = msg.arg1;
                CartoonDownloadManager.getInstance().pauseTask(cartoonId, chapterId);
                isHadled = true;
            }
            break;
            case 910003:
            {
                CartoonDownloadEvent mEvent = (CartoonDownloadEvent) msg.obj;
                // The manager's task is updated from the event first, and only then is the row
                // redrawn.
                CartoonDownloadManager.getInstance().updateTaskFromMessage(mEvent);
                updateDownloadItem(mEvent);
                isHadled = true;
            }
            break;
            case 910004:
                CartoonDownloadEvent mEvent = (CartoonDownloadEvent) msg.obj;
                CartoonDownloadManager.getInstance().queueTaskFromMessage(mEvent);
                updateDownloadItem(mEvent);
                isHadled = true;
                break;
        }
        // Unclaimed codes go to ActivityBase, and its answer is returned.
        return isHadled ? isHadled : super.handleMessage(msg);
    }
}
