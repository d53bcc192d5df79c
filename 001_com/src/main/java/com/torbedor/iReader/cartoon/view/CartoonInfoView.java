/*
 * Builds the cartoon reader's bottom info strip from a layout: chapter title, clock, network hint
 * and a BatteryView, on a fixed background and always 16dp tall. Callers push values in through
 * the setters. The clock is set once on creation and afterwards only when updateTime is called.
 * setBattery also stores the percentage in the app-wide APP.mCurrentBattery.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * DESC：自定义实现 CartoonInfoView
 */
public class CartoonInfoView extends LinearLayout {
    private TextView chapterText;
    private TextView timeText;
    private TextView networkText;
    private BatteryView batteryView;

    public CartoonInfoView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setBackgroundColor(getResources().getColor(R.color.cartoon_bottom_info_bg));
        setGravity(Gravity.CENTER_VERTICAL);

        // The inflated layout must contain these ids; chapterText and networkText are used later
        // without null checks.
        inflate(context, R.layout.cartoon_bottom_info_layout, this);
        chapterText = (TextView) findViewById(R.id.cartoon_bottom_info_chapter_tv);
        chapterText.setIncludeFontPadding(false);
        timeText = (TextView) findViewById(R.id.cartoon_bottom_info_time_tv);
        networkText = (TextView) findViewById(R.id.cartoon_bottom_info_network_tv);
        batteryView = (BatteryView) findViewById(R.id.cartoon_bottom_info_battery);
        timeText.setText(DATE.getDateHM());
    }

    // 设置顶部时间
    public void updateTime() {
        if (timeText != null) {
            timeText.setText(DATE.getDateHM());
        }
    }

    // 设置顶部网络提醒状态
    public void setNetworkTip(String str) {
        // The first call reveals the network hint, and it stays visible because nothing here hides
        // it again.
        if (networkText.getVisibility() != View.VISIBLE) {
            networkText.setVisibility(View.VISIBLE);
        }
        networkText.setText(str);
    }

    public void setNetworkText(String str) {
        // Same as setNetworkTip; both names lead to the same behaviour.
        setNetworkTip(str);
    }

    public void setBattery(int percent) {
        if (batteryView != null) {
            batteryView.setValue(percent);
        }
        // Recorded even when no battery view was found, so the app-wide value still tracks the
        // latest report.
        APP.mCurrentBattery = percent;
    }

    public void setChapterText(String str) {
        chapterText.setText(str);
    }

    public void setChapterInfo(String str) {
        // Same as setChapterText.
        setChapterText(str);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width from the normal measure is kept, but the height is forced to 16dp whatever the
        // parent allows.
        setMeasuredDimension(getMeasuredWidth(), Util.dipToPixel2(getContext(), 16));
    }

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

}
