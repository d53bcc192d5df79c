/*
 * LinearLayout that sets its background from entry 3 of the r2 styleable when it is built. It can
 * also insert an inflated title text as its first child.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

/**
 * 组件: LinearLayout容器
 */
public class GroupLinearLayout extends LinearLayout {

    /**
     * Background resource from XML; 0 when the attribute is absent.
     */
    private int backgroundResId;

    public GroupLinearLayout(Context context) {
        // Instances built in code pass null attributes and go through the same attribute read.
        this(context, null);
    }

    public GroupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.r2, 0, 0);
        // 下标3为背景资源属性
        backgroundResId = a.getResourceId(3, 0);
        setBackgroundResource(backgroundResId);
        a.recycle();
    }

    /**
     * Adds a title view at the top, only when the layout already has children.
     *
     * @param titleId string resource id
     */
    @SuppressLint("RtlHardcoded")
    public void setGroupTitle(int titleId) {
        // Does nothing on an empty layout. Each call adds another title, since earlier ones are
        // not removed.
        if (this.getChildAt(0) != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(com.torbedor.read.edu.R.layout.default_text, null);
            ((TextView) view.findViewById(com.torbedor.read.edu.R.id.defualt_text)).setText(titleId);
            // Index 0 puts the title before every existing child.
            this.addView(view, 0);
        }
    }
}
