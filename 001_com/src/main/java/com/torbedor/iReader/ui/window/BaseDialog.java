/*
 * Dialog base that keeps GlobalFieldRely.isShowingGlobalDialog in step with showing and
 * dismissing, lays out its window from overridable getters when attached, and listens on the
 * Watcher singleton while attached. Subclasses change size, gravity, offset or dim by overriding
 * the getters, and react to configuration messages by overriding onConfigurationChanged.
 */
package com.torbedor.iReader.ui.window;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.read.edu.R;

public class BaseDialog extends Dialog implements IWatched {

    private static final float DEFAULT_DIM_AMOUNT = 0.5f;

    /**
     * Uses the dim-enabled dialog style; a tap outside cancels the dialog.
     */
    public BaseDialog(Context context) {
        super(context, R.style.DialogYesDimEnabled);
        this.setCanceledOnTouchOutside(true);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void dismiss() {
        // The flag is cleared before dismissing; any Throwable from the platform dismiss is logged
        // and swallowed.
        try {
            GlobalFieldRely.isShowingGlobalDialog = false;
            super.dismiss();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }


    /**
     * Empty hook that notifyWatcher calls; subclasses override it.
     */
    @VersionCode(14090553)
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Defaults: no offset, full width, content height, bottom gravity and a dim of 0.5.
     */
    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    public float getDimAmount() {
        return DEFAULT_DIM_AMOUNT;
    }

    /**
     * Registers here and unregisters in onDetachedFromWindow, so Watcher messages arrive only
     * while attached. The getters are read once at attach time and written to the window
     * attributes with a translucent pixel format.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Watcher.getInstance().registerDataSetObserver(this);
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = getDialogWidth();
        params.height = getDialogHeight();
        params.gravity = getDialogGravity();
        params.format = PixelFormat.TRANSLUCENT;
        params.dimAmount = getDimAmount();
        params.x = getOffsetX();
        params.y = getOffsetY();
        window.setAttributes(params);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Watcher.getInstance().unregisterObserver(this);
    }

    @Override
    public void show() {
        // Does nothing when the context's activity is not usable. The flag is set before showing
        // and cleared again if the show throws.
        if (!Util.isActivityAvaliable(getContext())) {
            return;
        }
        try {
            GlobalFieldRely.isShowingGlobalDialog = true;
            super.show();
        } catch (Throwable e) {
            LOG.e(e);
            GlobalFieldRely.isShowingGlobalDialog = false;
        }
    }

    /**
     * 实现 {@link IWatched#notifyWatcher(int, Object)}
     */
    @Override
    public void notifyWatcher(int msg, Object arg) {
        // Only message 1100 is handled; its arg is cast to Configuration, so a sender of 1100 must
        // pass one.
        switch (msg) {
            case 1100:
                onConfigurationChanged((Configuration) arg);
                break;
            default:
                break;
        }
    }
}
