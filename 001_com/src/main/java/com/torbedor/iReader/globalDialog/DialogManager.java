/*
 * Queues global pop-up dialogs and shows at most one at a time, picking the first dialog in
 * priority order whose canShow() holds. add() posts its work to the application, inserts the
 * dialog once, re-sorts the queue and tries to show. A dialog that shows is taken off the queue
 * and sets both the local isShow flag and GlobalFieldRely.isShowingGlobalDialog. A dismissing
 * dialog calls remove(), which clears both flags and schedules another showDialog() so the next
 * queued dialog can appear.
 */
package com.torbedor.iReader.globalDialog;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.DialogPriorityComparator;

/**
 * ===============APP弹框管理类==============
 **/
public class DialogManager {
    private static DialogManager instance;
    /**
     * Pending dialogs, kept sorted by DialogPriorityComparator; an entry leaves this list only
     * when it shows successfully or when clear() runs.
     */
    private List<ICustomDialog> sCallBackList = new ArrayList<>();
    private DialogPriorityComparator mCustomDialogCompare = new DialogPriorityComparator();
    private boolean isShow;

    private DialogManager() {
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            synchronized (DialogManager.class) {
                if (instance == null) {
                    instance = new DialogManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null when every queued entry is null or refuses to show, and showDialog() then does
     * nothing.
     */
    private ICustomDialog getNextDialog() {
        for (ICustomDialog callback : sCallBackList) {
            if (callback == null) {
                continue;
            }
            if (callback.canShow()) {
                //分发出满足条件的第一个对象
                return callback;
            }
        }
        return null;
    }

    public void add(final ICustomDialog dialog) {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    // contains() compares with equals, so adding the same instance twice keeps a
                    // single entry; showDialog() still runs either way, even for a null dialog.
                    if (!sCallBackList.contains(dialog)) {
                        sCallBackList.add(dialog);
                        Collections.sort(sCallBackList, mCustomDialogCompare);
                    }
                }
                showDialog();
            }
        });
    }

    /**
     * 移除所有dialog
     */
    @VersionCode(14090553)
    public void clear() {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                sCallBackList.clear();
                isShow = false;
                GlobalFieldRely.isShowingGlobalDialog = isShow;
            }
        });
    }

    /**
     * 当前是否有Dialog正在展示
     */
    public boolean isShow() {
        return isShow || GlobalFieldRely.isShowingGlobalDialog;
    }

    public void remove(ICustomDialog dialog) {
        remove(dialog, 0);
    }

    /**
     * Only resets the busy flags and retries; the dialog is not looked up in the queue, because
     * showDialog() already took it out. A negative delay clears the flags without scheduling a
     * retry.
     */
    public void remove(ICustomDialog dialog, long delay) {
        isShow = false;
        GlobalFieldRely.isShowingGlobalDialog = isShow;
        if (delay >= 0) {
            K12Rely.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            }, delay);
        }
    }

    public void showDialog() {
        // Either flag blocks the queue, so code elsewhere that sets the global flag also holds
        // these dialogs back.
        if (isShow()) {
            return;
        }
        ICustomDialog dialog = getNextDialog();
        if (dialog != null) {
            if (APP.getCurrActivity() != null && !APP.getCurrActivity().isFinishing()) {
                try {
                    boolean show = dialog.showDialog();
                    // When showDialog() returns false or throws, the dialog stays queued and is
                    // tried again on the next add() or remove().
                    if (show) {
                        isShow = true;
                        GlobalFieldRely.isShowingGlobalDialog = isShow;
                        sCallBackList.remove(dialog);
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }

            }
        }
    }
}
