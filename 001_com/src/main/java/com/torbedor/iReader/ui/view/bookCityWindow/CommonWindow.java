/*
 * Concrete window that inflates a layout holding a title bar, close icon, title text and an
 * embedded WindowWebView, and slides up from below on show and back down on dismiss. The size
 * value sets both the animation length and, through setSize, the web view's height. Taps on the
 * close icon, and on the window itself when configured, go to the inherited
 * clickCloseIconListener. The mask flags are only stored here and read back through getters.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.read.edu.R;

import app.core.ICloseIconClickListener;

public class CommonWindow extends AbsCommonWindow {
    public LayoutInflater layoutInflater;
    public WindowWebView webView;
    public ImageView closeButton;
    public RelativeLayout titleBar;
    public TextView titleView;
    public RelativeLayout rootView;
    public Rect maskArea;
    public boolean showMask = true;
    private int tagId;
    public boolean dismissByTouchMask;
    public boolean showTitleBar = true;
    public boolean showCloseBtn = true;
    public boolean penetrateMask;

    /**
     * Expected as 1, 2 or 3; any other value gets the 300 ms animation and the 5/8 height from
     * WindowWebView.setSize.
     */
    public int size;

    public CommonWindow(Context context) {
        super(context);
    }

    public CommonWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // The icon only reports the tap; closing is left to the listener, for example by calling
        // dismiss().
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickCloseIconListener != null) {
                    clickCloseIconListener.onCloseClick();
                }
            }
        });
        // An empty listener still makes the title clickable, so taps on it are consumed and do not
        // reach this window's own click handling.
        titleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public Animation createDismissAnimation() {
        // Moves down by one full parent height, so the window leaves below the bottom edge; the
        // show animation is the reverse.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1f);
        // size 1 gives 500 ms, size 2 gives 400 ms, anything else 300 ms.
        animation.setDuration(size == 1 ? 500 : (size == 2 ? 400 : 300));
        return animation;
    }

    @Override
    public Animation createShowAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(size == 1 ? 500 : (size == 2 ? 400 : 300));
        return animation;
    }

    @Override
    public void initView(Context context) {
        // A clickable root consumes touches, so they do not pass through to views beneath the
        // window.
        this.setClickable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout is added to this view and inflate returns this view,
        // so rootView is this window itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.common_window, this, true);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_window_title); // 窗口标题
        closeButton = (ImageView) rootView.findViewById(R.id.iv_window_close);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        webView = (WindowWebView) rootView.findViewById(R.id.window_webview);

        bindListeners();

    }

    public boolean getIsDismissByTouchMask() {
        return dismissByTouchMask;
    }

    public boolean getIsPenetrateMask() {
        return penetrateMask;
    }

    public boolean getIsShowMask() {
        return showMask;
    }

    public int getTagId() {
        return tagId;
    }

    public WindowWebView getWebView() {
        return webView;
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitleText(boolean hasTitle, String title) {
        // When hasTitle is false the existing text is left unchanged.
        if (hasTitle) {
            titleView.setText(title);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // 禁止窗口的返回按钮事件
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置窗口是否在点击外部时销毁
     */
    public void setDismissByTouchMask(boolean isDismissByTouchMask) {
        this.dismissByTouchMask = isDismissByTouchMask;
    }

    /**
     * 设置点击叉号监听器
     *
     * @param listener
     */
    public void setIClickCloseIconListener(ICloseIconClickListener listener) {
        this.clickCloseIconListener = listener;
    }

    /**
     * Example: bottomMargin 800, title bar shown and a title height of 96 pixels give a rectangle
     * from y 704 down to the display height, across the full display width.
     */
    public void setMaskArea(int bottomMargin) {
        maskArea = new Rect();
        int bottom = bottomMargin;
        if (showTitleBar) {
            bottom -= (int) APP.getResources().getDimension(R.dimen.default_public_top_hei);
        }

        LayoutParams layoutRules = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutRules.addRule(RelativeLayout.ALIGN_BOTTOM, -1);

        maskArea.set(0, bottom, DeviceInfor.DisplayWidth(), DeviceInfor.DisplayHeight());
    }

    public void setNightSwith(boolean nightMode) {
        this.setSwitch(nightMode);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The branch is chosen at call time, so setDismissByTouchMask and setPenetrateMask must be
        // called first. Here a tap first reports a close to clickCloseIconListener, then runs the
        // given listener, which may be null.
        if (dismissByTouchMask && !penetrateMask) {
            final OnClickListener listener = l;
            super.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickCloseIconListener != null) {
                        clickCloseIconListener.onCloseClick();
                    }
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        } else if (!dismissByTouchMask) {
            // With dismissal off the listener is dropped and any earlier one stays.
            return;
        } else {
            // Dismissal on with penetration: the listener is installed as given, without the close
            // callback.
            super.setOnClickListener(l);
        }
    }

    /**
     * 判断窗口能否在点击遮罩时销毁
     *
     * @param isPenetrateMask
     */
    public void setPenetrateMask(boolean isPenetrateMask) {
        this.penetrateMask = isPenetrateMask;
    }

    public void setShowCloseBtn(boolean isShowCloseBtn) {
        this.showCloseBtn = isShowCloseBtn;
        // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
        if (!isShowCloseBtn) {
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public void setShowMask(boolean isShowMask) {
        this.showMask = isShowMask;
    }

    public void setShowTitleBar(boolean isShowTitleBar) {
        // setMaskArea reads this flag, so set it before computing the mask area.
        this.showTitleBar = isShowTitleBar;
        if (isShowTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.INVISIBLE);
        }

    }

    public void setSize(int size) {
        this.size = size;
        // Also resizes the web view; the stored size is read by the next show or dismiss
        // animation.
        webView.setSize(size);
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

}
