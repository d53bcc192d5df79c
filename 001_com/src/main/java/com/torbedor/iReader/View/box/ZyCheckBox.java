/*
 * Check box that replaces its button drawable with a fixed resource whenever
 * Util.isBrandAndLowerAndroid50 accepts a brand string or the board name matches one device
 * string, ignoring the drawable the caller passed.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ZyCheckBox extends AppCompatCheckBox {
    public ZyCheckBox(Context context) {
        super(context);
    }

    public ZyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(@Nullable Drawable drawable) {
        // The replacement gets bounds at its minimum width and height before it is handed to the
        // base class. Otherwise the caller's drawable passes through unchanged.
        if (Util.isBrandAndLowerAndroid50("sony") || Build.BOARD.equalsIgnoreCase("Lenovo A3860")) {
            drawable = getResources().getDrawable(R.drawable.button_check_sony);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        super.setButtonDrawable(drawable);
    }

}
