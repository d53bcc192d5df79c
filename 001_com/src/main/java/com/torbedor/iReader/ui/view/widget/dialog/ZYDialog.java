/*
 * A Dialog configured entirely from a ZYDialogBuilder in its constructor. The constructor reads
 * every option, either installs the builder's own root view or inflates and decorates the standard
 * container, inserts the content view and wires tagged child views to the builder's click
 * callbacks. It then writes the window's size, gravity, animation and offsets. Cancel and dismiss
 * listeners are wrapped so that each such event also sends message 920008 through APP. show() and
 * dismiss() keep the shared GlobalFieldRely.isShowingGlobalDialog flag in step with visibility.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ZYDialog extends Dialog {

    private final Object extInfo;
    private       View   rootView;
    private final View   contentView;

    private final OnZYClickListener     clickListener;
    private final OnZYItemClickListener itemClickListener;
    private final OnZYShowListener      showListener;
    private final OnZYKeyListener       keyListener;
    private final OnZYCommonListener    commonListener;

    private Context context;

    // Strong references for the listeners handed to the wrappers, kept for the dialog's lifetime.
    private OnCancelListener  heldCancelListener;
    private OnDismissListener heldDismissListener;

    public ZYDialog(ZYDialogBuilder builder) {
        super(builder.getContext(), builder.getTheme());
        this.context = builder.getContext();
        extInfo = builder.getExtInfo();
        rootView = builder.getRootView();
        contentView = builder.getContentView();
        setOnKeyListener(builder.getOnKeyListener());
        // These calls go through the overrides below, so even a null builder listener is replaced
        // by a wrapper that sends the message.
        setOnCancelListener(builder.getOnCancelListener());
        setOnDismissListener(builder.getOnDismissListener());

        clickListener = builder.getOnZYClickListener();
        itemClickListener = builder.getOnZYItemClickListener();
        showListener = builder.getOnZYShowListener();
        keyListener = builder.getOnZYKeyDownListener();
        commonListener = builder.getOnZYCommonListener();

        setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside());
        setCancelable(builder.isCancelable());

        // A root view supplied by the builder is used as it is: background, radius, margin,
        // padding and content are skipped for it, and it gets no listener wiring.
        boolean isCustomRoot = false;
        if (rootView != null) {
            setContentView(rootView);
            isCustomRoot = true;
        } else {
            setContentView(R.layout.zydialog_base_container);
            rootView = findViewById(R.id.zydialog_outmost_container);
        }

        if (!isCustomRoot) {
            try {
                // A failure while applying the background, such as an unknown resource id, is only
                // logged, so the dialog is still built.
                rootView.setBackgroundResource(builder.getBackgroundResource());
            } catch (Throwable e) {
                LOG.e(e);
            }
            ((NightShadowLinearLayout) rootView).setRadius(
                    builder.getRadiusX(), builder.getRadiusY());

            // The default container is a NightShadowLinearLayout, which is why the radii above can
            // be applied to it. Margins come in left, top, right, bottom order; if the container
            // has no layout params yet, full-size FrameLayout params are created to hold them.
            if (builder.isSetMargin()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }
                int[] margin = builder.getMargin();
                layoutParams.setMargins(
                        margin[0], margin[1], margin[2], margin[3]);
                rootView.setLayoutParams(layoutParams);
            }

            if (builder.isSetPadding()) {
                int[] pad = builder.getPadding();
                rootView.setPadding(pad[0], pad[1], pad[2], pad[3]);
            }

            //  contentView addContentView
            addContentView(builder.getContentParams());
        }

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = builder.getGravity();

        // With no explicit width, a centred dialog wraps its content and any other gravity spans
        // the screen. For example, the builder's default Gravity.BOTTOM gives MATCH_PARENT, while
        // Gravity.CENTER gives WRAP_CONTENT; only exactly Gravity.CENTER counts as centred.
        if (builder.getWindowWidth() == ZYDialogBuilder.INVALID) {
            if (builder.getGravity() == Gravity.CENTER) {
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            } else {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            lp.width = builder.getWindowWidth();
        }

        if (builder.getWindowHeight() == ZYDialogBuilder.INVALID) {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            lp.height = builder.getWindowHeight();
        }

        // Options still equal to ZYDialogBuilder.INVALID are not written, so the theme's window
        // values stay in effect for them.
        if (builder.getWindowFormat() != ZYDialogBuilder.INVALID) {
            lp.format = builder.getWindowFormat();
        }
        if (builder.getWindowSoftInputMode() != ZYDialogBuilder.INVALID) {
            lp.softInputMode = builder.getWindowSoftInputMode();
        }

        if (builder.getUseAnimation()) {
            lp.windowAnimations = builder.getAnimationId();
        }

        if (builder.isImmersive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        if (builder.getDimAmount() != ZYDialogBuilder.INVALID)
            lp.dimAmount = builder.getDimAmount();
        if (builder.getOffsetX() != ZYDialogBuilder.INVALID)
            lp.x = builder.getOffsetX();
        if (builder.getOffsetY() != ZYDialogBuilder.INVALID)
            lp.y = builder.getOffsetY();

        dialogWindow.setAttributes(lp);
    }

    /**
     * Walks the content tree depth first, children from last to first, and handles each view after
     * its children. It does not descend into an AbsListView, so list rows are never wired, though
     * the list itself is.
     */
    private void setListenersRecursive(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            if (!(view instanceof AbsListView)) {
                ViewGroup vg = (ViewGroup) view;
                int cs = vg.getChildCount();
                for (int i = cs - 1; i >= 0; --i) {
                    setListenersRecursive(vg.getChildAt(i));
                }
            }
        }

        setZYListener(view);
    }

    /**
     * Must run after rootView points at the default container, because the content goes into that
     * container's zydialog_view_container. The content's layout params are replaced only when the
     * builder set some.
     */
    private void addContentView(FrameLayout.LayoutParams contentParams) {
        if (contentView == null) {
            return;
        }
        ViewGroup container = rootView.findViewById(R.id.zydialog_view_container);
        if (contentParams != null) {
            contentView.setLayoutParams(contentParams);
        }
        setListenersRecursive(contentView);
        container.addView(contentView);
    }

    public static OnZYItemClickListener getItemClickListener(ZYDialog dialog) {
        return dialog.itemClickListener;
    }

    public static ZYDialogBuilder newDialog(Context context) {
        return new ZYDialogBuilder(context);
    }

    public static OnZYClickListener getClickListener(ZYDialog dialog) {
        return dialog.clickListener;
    }

    /**
     * Marks a view so that the walk done during construction gives it a click listener forwarding
     * to the dialog's OnZYClickListener. The tag must be set before create(), because wiring
     * happens only once.
     */
    public static void setTagOnZYClick(View v) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.zydialog_tag_listener, LISTENER_ZY_ONCLICK);
    }

    /**
     * Marks a view for item-click forwarding to the dialog's OnZYItemClickListener; the tag takes
     * effect only on an AbsListView.
     */
    public static void setTagOnZYItemClick(View v) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.zydialog_tag_listener, LISTENER_ZY_ONITEMCLICK);
    }

    public final static int LISTENER_ZY_ONCLICK = 0x1;
    public final static int LISTENER_ZY_ONITEMCLICK = 0x2;

    /**
     * A view whose id is -9527, the same value as ZYDialogBuilder.INVALID, is skipped. A tag that
     * is not an Integer fails the cast, the exception is printed and the value stays -1, so
     * nothing is wired. A tag is also ignored when the matching dialog listener is null, and the
     * view then keeps whatever listener it had.
     */
    private void setZYListener(View view) {
        if (view.getId() == -9527) {
            return;
        }

        int listener = -1;
        if (view.getTag(R.id.zydialog_tag_listener) != null) {
            try {
                listener = (int) view.getTag(R.id.zydialog_tag_listener);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener == LISTENER_ZY_ONCLICK && clickListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getClickListener(ZYDialog.this).onClick(ZYDialog.this, v);
                    }
                });
            } else if (listener == LISTENER_ZY_ONITEMCLICK && itemClickListener != null && view instanceof AbsListView) {
                ((AbsListView) view).setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                getItemClickListener(ZYDialog.this).onItemClick(ZYDialog.this, parent, view, position, id);
                            }
                        });
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            // The shared flag is cleared before super.dismiss(), so it reads false even when the
            // dismiss itself throws and the error is only logged.
            GlobalFieldRely.isShowingGlobalDialog = false;
            super.dismiss();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If the callback returns false, super dispatch continues.
        if (keyListener != null && keyListener.onKeyCallback(this, event.getKeyCode(), event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public View getContentView() {
        return contentView;
    }

    public Object getExtInfo() {
        return extInfo;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (commonListener != null) {
            commonListener.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener cancelListener) {
        // The forwarding listener is kept in heldCancelListener because the wrapper holds it only
        // weakly; without that field it could be collected, and cancel events would be lost. Each
        // call replaces the previous listener, and the message is sent even when cancelListener is
        // null.
        super.setOnCancelListener(new DialogCancelListenerWrapper(heldCancelListener =
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (cancelListener != null) {
                            cancelListener.onCancel(dialogInterface);
                        }
                        APP.sendEmptyMessage(920008);
                    }
                }
        ));
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener dismissListener) {
        // Follows the same scheme as cancel, with heldDismissListener keeping the soft-referenced
        // forwarder reachable while the dialog exists.
        super.setOnDismissListener(new DialogDismissListenerWrapper(heldDismissListener =
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dismissListener != null) {
                            dismissListener.onDismiss(dialogInterface);
                        }
                        APP.sendEmptyMessage(920008);
                    }
                }
        ));
    }

    @Override
    public void show() {
        // The context is cast to Activity, so showing needs an Activity context. A finishing
        // activity gets no dialog and no show callbacks.
        if (((Activity) context).isFinishing()) return;
        if (showListener != null) {
            showListener.onBeforeShow(this);
        }
        // The window is not focusable while it is being added and becomes focusable only once
        // super.show() returns normally. If showing throws, the flag stays set, the error is
        // logged and the shared flag is reset to false.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        try {
            GlobalFieldRely.isShowingGlobalDialog = true;
            super.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Throwable e) {
            LOG.e(e);
            GlobalFieldRely.isShowingGlobalDialog = false;
        }

        // On versions above M, when Util.isEMUI() returns true, the light-status-bar bit is OR-ed
        // into the decor view's current flags, so status bar icons are drawn dark.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Util.isEMUI())
        {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // onAfterShow runs even when super.show() failed, since that failure is only logged.
        if (showListener != null) {
            showListener.onAfterShow(this);
        }
    }
}
