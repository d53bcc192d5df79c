/*
 * Builds the stock parts of a dialog as detached views: a message body, a header with a title and
 * an optional close icon, and two kinds of footer. One footer is a tinted group of buttons; the
 * other is a cancel/confirm bar. Each method inflates or creates a fresh view with no parent, and
 * the caller attaches it, for example as the content passed to a ZYDialogBuilder. The
 * cancel/confirm footers report taps through IDefaultFooterListener.onEvent, with code 11 for the
 * right button and 12 for the left, and pass back the extObj given when the footer was built.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.GroupButtonUnSelected;
import com.torbedor.read.edu.R;

import app.core.CompoundChangeListener;
import app.core.StringUtil;

/**
 * 全局通用View
 */
public class DefaultView
{

    /**
     * 默认内容：文本为空时显示富文本
     */
    public static ViewGroup getDefaultContent(String strShow, SpannableStringBuilder sb)
    {
        Context activity = APP.getCurrActivity();
        // Inflates against the current activity when there is one and falls back to the
        // application context, so the body can be built with no activity in front. The null root
        // means the returned view carries no layout params from a parent.
        ViewGroup container = (ViewGroup) LayoutInflater.from(activity == null ? APP.getAppContext() : activity).inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(container);
        TextView txt = (TextView) container.findViewById(R.id.delete_source_show);
        // strShow takes priority, so sb is shown only when strShow is empty; passing a non-empty
        // string and a spannable together ignores the spannable.
        if (StringUtil.isEmpty(strShow))
        {
            txt.setText(sb);
        } else
        {
            txt.setText(strShow);
        }
        ((CheckBox) container.findViewById(R.id.delete_source_checkbox)).setVisibility(View.GONE);
        return container;
    }

    /**
     * Sentinel for the colour arguments of the group-button footer; unlike
     * ZYDialogBuilder.INVALID, it is -1.
     */
    public static final int INVALID = -1;

    /**
     * Any colour passed as INVALID leaves that button at the tertiary text colour set below. The
     * values are installed before show(_selectIndex), so the selection index refers to a position
     * in _values.
     */
    public static ViewGroup getDefaultFooter(int _selectIndex, Object[] _values, int _rightColor, int _middleColor, int _leftColor, CompoundChangeListener _changeListener)
    {
        Context mContext = APP.getAppContext();
        GroupButtonUnSelected gb = new GroupButtonUnSelected(mContext);
        RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsRelative.addRule(RelativeLayout.CENTER_IN_PARENT);
        gb.setLayoutParams(paramsRelative);
        gb.setColor(R.color.color_common_text_tertiary);
        gb.setBackgroundID(R.drawable.common_buttons_l_selector, R.drawable.common_buttons_r_selector, R.drawable.common_buttons_l_selector);

        if (_leftColor != INVALID)
        {
            gb.setColorLeft(_leftColor);
        }
        if (_rightColor != INVALID)
        {
            gb.setColorRight(_rightColor);
        }
        if (_middleColor != INVALID)
        {
            gb.setColorMiddle(_middleColor);
        }

        gb.setItemValue(_values);
        gb.show(_selectIndex);
        if (_changeListener != null)
        {
            gb.setCompoundChangeListener(_changeListener);
        }

        return gb;
    }

    /**
     * 设置dialog头部
     *
     * @param title   dialog标题
     * @param gravity 文字居中或居左或居右
     * @param resID   传-1则不设置关闭按钮
     * @param l       关闭按钮的点击事件
     */
    public static ViewGroup getDefaultHeader(String title, int gravity, int resID, View.OnClickListener l)
    {
        // Stays null when the title is empty, so callers get no header view at all and must handle
        // a null return.
        ViewGroup header = null;
        if (!TextUtils.isEmpty(title))
        {
            header = (RelativeLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.zydialog_view_header, null);
            TextView t = header.findViewById(R.id.tv_title);
            t.setText(title);
            t.setGravity(gravity);
            if (resID != -1)
            {
                ImageView i = header.findViewById(R.id.iv_close);
                i.setImageResource(resID);
                if (l != null)
                {
                    i.setOnClickListener(l);
                }
            }
        }

        return header;
    }

    /**
     * 取消 确定的默认实现
     */
    public static ViewGroup getDefaultFooter(final IDefaultFooterListener listener)
    {
        // Cancel goes on the left and OK on the right; extObj is null, so onEvent always receives
        // null as its second argument here.
        return getDefaultFooter(APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), listener, null);
    }

    public static ViewGroup getDefaultFooter(String left, String right, final IDefaultFooterListener listener, final Object extObj)
    {
        final RelativeLayout footer = (RelativeLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.zydialog_view_footer, null);
        TextView tvRight = footer.findViewById(R.id.zy_dialog_footer_right);
        TextView tvLeft = footer.findViewById(R.id.zy_dialog_footer_left);

        View divider = footer.findViewById(R.id.zy_dialog_footer_divider_v);

        // An empty or null left label gives a one-button footer: the divider and the left view are
        // hidden, and the left view gets no click listener.
        boolean singleFooter = StringUtil.isEmpty(left);
        if (singleFooter)
        {
            //无左侧按钮
            divider.setVisibility(View.GONE);
            tvLeft.setVisibility(View.GONE);
        } else
        {
            divider.setVisibility(View.VISIBLE);
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(left);
            if (listener != null) tvLeft.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onEvent(12, extObj);
                }
            });
        }

        tvRight.setText(right);
        //如果没有左侧按钮 需要改变右侧按钮圆角
        tvRight.setBackgroundResource(singleFooter ? R.drawable.select_zydialog_footer_single : R.drawable.select_zydialog_footer_right);

        // With a null listener, neither button gets a click handler from this code, but the footer
        // still shows.
        if (listener != null) tvRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onEvent(11, extObj);
            }
        });

        // The height is a fixed 50dp converted to pixels for the current density, and the width is
        // full. FrameLayout params suit the dialog's content container.
        FrameLayout.LayoutParams lpFooter = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel(APP.getAppContext(), 50));

        footer.setLayoutParams(lpFooter);

        return footer;
    }
}
