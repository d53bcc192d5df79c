/*
 * Builds a rounded pill-shaped switch that shows an on/off icon followed by a fixed white one-line
 * label, and mirrors the read config's cartoon danmu setting in that icon. Every constructor runs
 * initView, which takes padding, corner radius, icon size and text size from dimension resources.
 * It adds the icon first and then the label, placed to the icon's right by id, and ends with
 * refreshIcon. The view does not watch the config, so callers must call refreshIcon again after
 * the setting changes.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.read.edu.R;

public class DanMuSwitchView extends NightShadowRelativeLayout {
    public DanMuSwitchView(Context context) {
        super(context);
        initView(context);
    }

    public DanMuSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DanMuSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private View iconView;
    private TextView textView;

    private void initView(Context context) {
        int paddingLeft_Right = context.getResources().getDimensionPixelOffset(R.dimen.danmu_switch_padding_lr);
        int paddingTop_bottom = context.getResources().getDimensionPixelOffset(R.dimen.danmu_switch_padding_tb);
        // The icon margin reuses the vertical padding dimension, and the icon size reuses the font
        // size dimension. This makes the icon a square as tall as the text.
        int iconRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.danmu_switch_padding_tb);
        int textSize = context.getResources().getDimensionPixelOffset(R.dimen.danmu_switch_font_size);
        int iconSize = context.getResources().getDimensionPixelOffset(R.dimen.danmu_switch_font_size);
        // The radius equals the text height plus both vertical paddings. With a 12 px font and 4
        // px padding it is 20 px, about the full height of the view, so the ends come out fully
        // round.
        float nightShadowRadius = textSize + paddingTop_bottom * 2;
        setRadius(nightShadowRadius, nightShadowRadius);
        setPadding(paddingLeft_Right, paddingTop_bottom, paddingLeft_Right, paddingTop_bottom);
        setBackgroundResource(R.drawable.bg_shape_danmu_switch);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.rightMargin = iconRightMargin;
        params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        iconView = new View(context);
        // The id lets the RIGHT_OF rule on the label refer to the icon, so the icon has to be
        // added before the label.
        iconView.setId(R.id.id_danmu_switch_icon);
        addView(iconView,params);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(Color.WHITE);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setText("弹幕");
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.RIGHT_OF,R.id.id_danmu_switch_icon);
        addView(textView,params);
        refreshIcon();
    }

    /**
     * Reads the setting fresh on each call. The null check covers a call made before initView has
     * created the icon.
     */
    public void refreshIcon(){
        boolean isOn = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        if (iconView != null) {
            iconView.setBackgroundResource(isOn ? R.drawable.danmu_switch_on : R.drawable.danmu_switch_off);
        }
    }
}
