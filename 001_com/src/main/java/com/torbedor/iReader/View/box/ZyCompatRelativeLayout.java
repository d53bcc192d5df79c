/*
 * Relative layout that, when Util.isBrandAndLowerAndroid50 accepts a brand string, pins its
 * background to the drawable declared in its XML attributes and ignores later background changes.
 * Otherwise background calls pass straight through.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class ZyCompatRelativeLayout extends RelativeLayout {
    private Drawable background;

    public ZyCompatRelativeLayout(Context context) {
        super(context);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs) {
        // Passes -1 as the default style attribute.
        this(context, attrs, -1);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.D1,
                defStyleAttr, 0);
        // Takes the drawable at index 0 of the attributes read through R.styleable.D1; it is null
        // when absent.
        background = typedArray.getDrawable(0);
        typedArray.recycle();
        // Backgrounds set during the superclass constructor arrive while the field is still null,
        // and the override drops them, so the stored drawable is applied here.
        if (background != null && Util.isBrandAndLowerAndroid50("vivo")) {
            setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Under the brand check, a requested background is always discarded: nothing is applied
        // while no drawable is stored, and the stored one is reapplied otherwise.
        if (Util.isBrandAndLowerAndroid50("vivo") && this.background == null) {
            return;
        }
        if (Util.isBrandAndLowerAndroid50("vivo")&&this.background != null){
            super.setBackgroundDrawable(this.background);
        }else {
            super.setBackgroundDrawable(background);
        }
    }
}
