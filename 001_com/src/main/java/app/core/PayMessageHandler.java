package app.core;

import android.text.Spanned;

import com.torbedor.iReader.app.APP;

import ui.widget.ToastUtil;

/**
 * Shows on the screen what the handlers of the activities receive: the toast texts (message 2
 * and 20) and the wait while a fee purchase runs (message 9).
 */
public class PayMessageHandler {

    public static void handle(String text) {
        ToastUtil.showToast(text);
    }

    public static void showMessage(String text) {
        ToastUtil.showToast(text);
    }

    public static void showToast(String text) {
        ToastUtil.showToast(text);
    }

    public static void showToast(int resId) {
        ToastUtil.showToastRes(resId);
    }

    public static void showSpanned(Spanned text) {
        ToastUtil.showSpannedToast(text);
    }

    /** transNums purchases are under way: the wait dialog shows while there is any. */
    public static void onFeeBuyBefore(int transNums) {
        if (transNums > 0) {
            APP.showProgressDialog(FeeStrings.orderingTip);
        } else {
            APP.hideProgressDialog();
        }
    }

    /** The purchase has ended: the wait dialog goes and its outcome is shown. */
    public static void onFeeBuyAfter(String info) {
        APP.hideProgressDialog();
        ToastUtil.showToast(info);
    }
}
