/*
 * CompoundButton_EX variant that ignores the reader skin: its setTheme sets backgroundResId as a
 * plain resource and never asks APP.mITheme for a skinned drawable. The constructors only forward,
 * so the XML constructor's setTheme call lands on this override.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.tools.LOG;

public class CompoundButton_EX_NoTheme extends CompoundButton_EX {

    public CompoundButton_EX_NoTheme(Context context) {
        super(context);
    }

    public CompoundButton_EX_NoTheme(Context context, CharSequence text) {
        super(context, text);
    }

    public CompoundButton_EX_NoTheme(Context context, CharSequence text, int color) {
        super(context, text, color);
    }

    public CompoundButton_EX_NoTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTheme() {
        if (backgroundResId != 0) {
            try {
                setBackgroundResource(backgroundResId);
            } catch (Exception e) {
                // A failing resource lookup is logged with the id instead of propagating.
                LOG.E("LOG", "theme CompoundButton_EX_NoTheme theme error:" + backgroundResId);
            }
        }
    }
}
