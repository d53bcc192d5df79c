/*
 * Fits single-line text to the available width by shrinking its size. setAutoSizeText turns the
 * mode on for good. Each later measure pass restarts from the size read at construction and steps
 * down one pixel at a time while the first line is ellipsized, stopping at a minimum size taken
 * from a dimension resource.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.torbedor.read.edu.R;

/**
 * <b>说明</b>: 自适应宽度的TextView, 当文字的宽度超过自身的宽度时, 会自动缩小, 不断解决宽度的问题. 如果超过最小宽度, 就自动加上... <br>
 */
public class TextViewAutoSize extends TextView {
    private float mDefaultSize;
    private float mMinimumSize;

    /**
     * Once setAutoSizeText sets this, nothing turns it off again.
     */
    private boolean mAutoSize;

    public TextViewAutoSize(Context context) {
        super(context);
        init();
    }

    public TextViewAutoSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewAutoSize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * TextViewAutoSize 的 初始化
     */
    private void init() {
        // Captured once, so every auto-size pass restarts from the constructor-time size.
        mDefaultSize = getTextSize();
        mMinimumSize = getResources().getDimension(R.dimen.autosize_textview_min_size);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAutoSize) {
            
            // The local copy shrinks during this pass, while the field keeps the starting size.
            float mDefaultSize = this.mDefaultSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultSize);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            int lineCount = 0;
            int ellipsisCount = getLayout().getEllipsisCount(lineCount);
            
            // Each step costs a full measure; e.g. going from 40 px down to a 24 px minimum takes
            // up to 16 extra passes, and text that still does not fit at the minimum stays
            // ellipsized.
            while (ellipsisCount > 0 && mDefaultSize > mMinimumSize) {
                mDefaultSize--;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
                ellipsisCount = getLayout().getEllipsisCount(lineCount);
            
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAutoSizeText(CharSequence text) {
        mAutoSize = true;
        
        // The loop checks the first line only, so single-line mode with an end ellipsis is what
        // makes overflow detectable.
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        
        setTextSize(mDefaultSize);
        super.setText(text);
    }
}
