/*
 * Opens the cloud page or the cloud note list, adding a login step when PluginRely reports no
 * successful login. Without a login, a dialog is shown through the ActivityBase alert controller.
 * Confirming starts login with a callback that opens the requested page afterwards, and cancelling
 * does nothing. Login for the cloud page also sets the "first_login" preference to true before
 * routing to CloudFragment.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.PageRouter;

public class CloudLauncher extends OnlineLauncher {
    /**
     * Type codes passed to showCloudLoginDialog that pick which page opens after the login.
     */
    public static int TYPE_NOTE_LIST = 2;
    public static int TYPE_CLOUD_FRAGMENT = 1;

    /**
     * The body runs only when login reports back through the callback. Apart from the stored flag,
     * it routes exactly as openCloudFragment does when already logged in, with the same
     * newActivity bundle.
     */
    private static void markFirstLoginAndOpenCloud(final Activity act) {
        LoginLauncher.startLoginWithCallback(act, new Runnable() {
            @Override
            public void run() {
                SPHelper.getInstance().setBoolean("first_login", true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("newActivity", true);
                PageRouter.openUrl(act, PageRouter.pageUrl("CloudFragment"), bundle);
            }
        });
    }

    private static void showCloudLoginDialog(final Activity act, final int type) {
        // The dialog controller belongs to ActivityBase, so for any other activity the request is
        // dropped without a dialog.
        if (!(act instanceof ActivityBase)) {
            return;
        }
        ((ActivityBase) act).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                // 1: 取消
                if (what == 1) {
                    return;
                }
                // 11: 确定
                boolean isBtnOk = what == 11;
                if (isBtnOk) {
                    // Confirming for the cloud page or the note list goes through login before
                    // the page opens.
                    if (type == TYPE_CLOUD_FRAGMENT) {
                        loginAndOpenCloud(act);
                    } else if (type == TYPE_NOTE_LIST) {
                        LoginLauncher.startLoginWithCallback(act, new Runnable() {
                            @Override
                            public void run() {
                                showNoteList(act);
                            }
                        });
                    }
                }
            }
        });
        // The listener is set before the dialog is shown, so button events from this dialog reach
        // the branches above; any event other than 1 or 11 is ignored.
        String title = act.getString(R.string.login_tip);
        String msg = act.getString(R.string.cloud_bind_phone_msg);
        ((ActivityBase) act).getAlertDialogController().showDialog(act, msg, title, R.array.alert_cloud_login);
    }

    public static void openCloudNoteList(Activity act) {
        if (act == null) {
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            showCloudLoginDialog(act, TYPE_NOTE_LIST);
            return;
        }
        startCloudNoteList(act);
    }

    private static void startCloudNoteList(Activity act) {
        Intent i = new Intent(act, ActivityMyCloudNoteList.class);
        // Request code 36864 is what act's onActivityResult receives when the note list returns.
        act.startActivityForResult(i, 36864);
        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void openCloudFragment(Activity act) {
        if (act == null) {
            return;
        }
        boolean loginSuccess = PluginRely.isLoginSuccess();
        if (!loginSuccess) {
            showCloudLoginDialog(act, TYPE_CLOUD_FRAGMENT);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("newActivity", true);
        PageRouter.openUrl(act, PageRouter.pageUrl("CloudFragment"), bundle);
    }

    /**
     * Opens the list with no login check; openCloudShelf and openCloudNote below are aliases for
     * the checked methods.
     */
    public static void showNoteList(Activity act) {
        startCloudNoteList(act);
    }

    public static void loginAndOpenCloud(Activity act) {
        markFirstLoginAndOpenCloud(act);
    }

    public static void openCloudShelf(Activity act) {
        openCloudFragment(act);
    }

    public static void openCloudNote(Activity act) {
        openCloudNoteList(act);
    }
}
