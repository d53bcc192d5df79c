/*
 * Text view whose color setters swap the requested color for one read from XML attributes when
 * Util.isBrandAndLowerAndroid50("vivo") is true. setTextColorForce skips that check.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class ZyCompatTextView extends AppCompatTextView {

    // vivo 低版本系统上优先使用的文字颜色，0 表示不替换
    private int compatColor = 0;
    private float compatDimension = 0;

    public ZyCompatTextView(Context context) {
        super(context);
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.E1
                , defStyleAttr, 0);
        // Index 0 of the styleable is read as a color with default 0, so leaving the attribute out
        // keeps normal setTextColor behaviour.
        compatColor = typedArray.getColor(0, 0);
        compatDimension = typedArray.getDimensionPixelSize(1, 0);
        // The TypedArray is recycled only after its values have been copied into the fields.
        typedArray.recycle();
    }

    @Override
    public void setTextColor(@ColorInt int color) {
        if (Util.isBrandAndLowerAndroid50("vivo") && compatColor != 0) {
            color = compatColor;
        }
        super.setTextColor(color);
    }

    // 强制设置颜色
    public void setTextColorForce(@ColorInt int color) {
        super.setTextColor(color);
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        // A whole ColorStateList is replaced by one fixed color here, so pressed, disabled and
        // other state colors are lost on matching devices.
        if (Util.isBrandAndLowerAndroid50("vivo") && compatColor != 0) {
            super.setTextColor(compatColor);
        } else {
            super.setTextColor(colors);
        }
    }

}
