/*
 * Manages one reusable ZYDialog that shows a spinner with a line of text, built on first use and
 * then updated in place. The show methods go through showOrUpdate and showDialog, which either
 * change the text of the open dialog or build and show it. An optional ProgressDialogListener and
 * cancel token are shared with the cancel and release paths under a ReentrantLock. The cancelable
 * field is read by the back-key handler, so each show call sets whether back cancels for that
 * session.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;

import java.util.concurrent.locks.ReentrantLock;

public class ProgressDialogHelper {

    /**
     * Kept between shows so that later calls only change its text; dismissDialog drops it so the
     * next show builds a new one.
     */
    private ZYDialog dialog;
    private TextView textView;

    private Context context;
    /**
     * Guards dialogListener and cancelToken between the cancel callback and release.
     */
    private ReentrantLock lock = null;
    /**
     * Records the night setting the dialog was last styled for, so showDialog restyles only after
     * it changes.
     */
    private boolean nightMode = false;//夜间模式
    // 是否可取消,适用于单次显示过程中
    private boolean cancelable = true;

    private APP.ProgressDialogListener dialogListener;
    private Object cancelToken;

    public ProgressDialogHelper(Context context) {
        super();
        this.context = context;
        lock = new ReentrantLock();
    }

    /**
     * Inflated on the application context with no parent, and it stores textView for later text
     * updates.
     */
    private ViewGroup createContentView(String message) {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.base_text_progress, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            rootView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            rootView.setBackgroundResource(R.drawable.pop_list_shadow);
        }
        MaterialProgressBar progressBar = (MaterialProgressBar) rootView.findViewById(R.id.alert_progressBar_id);
        progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
        textView = (TextView) rootView.findViewById(R.id.alert_text_show_id);
        textView.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_tertiary)));
        textView.setText(message);
        return rootView;
    }

    private void setText(String message) {
        showOrUpdate(message, true);
    }

    private void showOrUpdate(String message, final boolean cancelable) {
        this.cancelable = cancelable;
        // An open dialog only gets new text and a new cancel flag; its dismiss listener and colors
        // stay as they were.
        if (dialog != null && dialog.isShowing()) {
            textView.setText(message);
            dialog.setCancelable(cancelable);
            return;
        }
        showDialog(message, cancelable, null);
    }

    /**
     * 构建dialog，一般用于与其他dialog的拼接，如果不是面向这一点，请勿使用！
     *
     * @param message 需要显示的文字
     * @param lis     dialog隐藏的监听
     * @return Dialog
     */
    public ZYDialog buildDialog(String message, DialogInterface.OnDismissListener lis) {
        return buildDialog(message, true, lis);
    }

    /**
     * 构建dialog，一般用于与其他dialog的拼接，如果不是面向这一点，请勿使用！
     *
     * @param message    需要显示的文字
     * @param cancelable 设置是否可以取消
     * @param lis        dialog隐藏的监听
     */
    public ZYDialog buildDialog(String message, boolean cancelable, DialogInterface.OnDismissListener lis) {
        // An existing dialog is returned unchanged, so message, cancelable and lis apply only on
        // the first build.
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context).setTheme(R.style.DialogFullScreen).setGravity(Gravity.CENTER).setUseAnimation(false)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setBackgroundResource(R.color.transparent).setRadius(APP.getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius))
                    .setCanceledOnTouchOutside(false).setCancelable(cancelable).setRootView(createContentView(message)).setOnDismissListener(lis)
                    .create();
            try {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            // The listener is told once and then cleared, so a second cancel in
                            // the same session reports nothing.
                            lock.lock();
                            if (dialogListener != null) {
                                dialogListener.onCancel(cancelToken);
                                dialogListener = null;
                            }
                            lock.unlock();
                        } catch (Exception e) {
                        }
                    }
                });
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back key-down is always consumed while a dialog exists, and cancels it
                        // only when the current session allows it.
                        if (ProgressDialogHelper.this.dialog != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (ProgressDialogHelper.this.cancelable) {
                                ProgressDialogHelper.this.dialog.cancel();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
            }

        }
        return dialog;
    }

    /**
     * 取消dialog
     */
    public void cancel() {
        if (dialog == null) {
            return;
        }
        // Goes through cancel rather than dismiss, so the cancel listener reports to
        // dialogListener.
        dialog.cancel();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Dropping the reference makes the next show build a new dialog with fresh content.
        dialog = null;
    }

    /**
     * 返回设置的监听对象
     */
    public APP.ProgressDialogListener getDialogListener() {
        return dialogListener;
    }

    /**
     * 隐藏dialog
     */
    public void hide() {
        if (dialog == null) {
            return;
        }
        // Unlike dismissDialog, the dialog is kept for reuse; message 920008 is then sent through
        // APP.
        dialog.dismiss();
        APP.sendEmptyMessage(920008);
    }

    /**
     * return if the dialog is showing
     */
    public boolean isDialogProgressShown() {
        return dialog != null && dialog.isShowing();
    }

    public void release() {
        if (dialog == null) {
            return;
        }
        // Clears the listener and token even when dismiss throws, so they are not kept for a later
        // session.
        lock.lock();
        try {
            dialog.dismiss();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            dialogListener = null;
            cancelToken = null;
            lock.unlock();
        }
    }

    /**
     * 设置监听对象（在单次会话中，内部完成解绑）
     *
     * @param dialogListener 监听器
     * @param cancelToken    与dialog关联的对象，主要作为dialog的取消动作结果！
     */

    public void setDialogListener(APP.ProgressDialogListener dialogListener, Object cancelToken) {
        // The listener is cleared after it reports a cancel, by release and by the dismiss wrapper
        // that showDialog sets on a reused dialog, so it has to be set again for each session.
        this.dialogListener = dialogListener;
        this.cancelToken = cancelToken;
    }

    /**
     * 显示没有按钮的dialog，一般用于对text更新频繁的对话框！！！ 显示且允许取消，在单次会话中。null 则取 loading字样
     */
    public void show(String message) {
        show(message, true);
    }

    /**
     * 显示没有按钮的dialog，一般用于对text更新频繁的对话框！！！ 显示，在单次会话中(显示状态，只做了更新text操作，所以是否可以被取消的按钮，需要外部自己更新)。 null 则取
     * loading字样
     *
     * @param cancelable 能否取消
     */
    public void show(String message, boolean cancelable) {
        try {
            this.cancelable = cancelable;
            // A null or empty message shows the tip_loading string instead.
            if (message == null || message.equals("")) {
                showOrUpdate(APP.getString(R.string.tip_loading), cancelable);
                return;
            }
            showOrUpdate(message, cancelable);
        } catch (Exception ex) {
        }
    }

    /**
     * 显示dialog，可以自己处理dialog对于隐藏的监听
     *
     * @param message          需要显示的文字
     * @param cancelable       设置能否取消
     * @param onDismissListener 隐藏的监听
     */
    public void showDialog(String message, boolean cancelable, DialogInterface.OnDismissListener onDismissListener) {
        this.cancelable = cancelable;
        if (dialog != null) {
            // On a reused dialog the dismiss listener is replaced with a wrapper that clears
            // dialogListener before forwarding; a first build gets the caller's listener directly.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogListener = null;
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss(dialog);
                    }
                }
            });
            dialog.setCancelable(cancelable);
            textView.setText(message);
            // Restyles only when the night setting changed since the last build or show: a dialog
            // built in day mode gets the night background and progress color once night is
            // switched on.
            if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                View pacView = dialog.getRootView();
                if (pacView != null) {
                    if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                        pacView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
                    } else {
                        pacView.setBackgroundResource(R.drawable.pop_list_shadow);
                    }
                    MaterialProgressBar progressBar = (MaterialProgressBar) pacView.findViewById(R.id.alert_progressBar_id);
                    progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
                }
            }

        } else {
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            // Records the current night setting before building, so the next showDialog compares
            // against it.
            dialog = buildDialog(message, cancelable, onDismissListener);
        }
        dialog.show();
    }

    /**
     * 显示dialog，可以自己处理dialog对于隐藏的监听
     *
     * @param message          需要显示的文字
     * @param onDismissListener 隐藏的监听
     */
    public void showDialog(String message, DialogInterface.OnDismissListener onDismissListener) {
        showDialog(message, true, onDismissListener);
    }
}
