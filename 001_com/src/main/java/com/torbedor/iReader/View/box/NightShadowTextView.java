/*
 * Text view that dims its own drawing in night mode by flooding the canvas with translucent black
 * after onDraw has drawn the text. Unlike the paint-based siblings it keeps only a color, because
 * drawColor fills the whole current clip and needs neither bounds nor a Paint.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowTextView extends TextView {

    private int shadowColor;

    public NightShadowTextView(Context context) {
        super(context);
        initColor();
    }

    public NightShadowTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initColor();
    }

    public NightShadowTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColor();
    }

    private void initColor() {
        shadowColor = Color.argb(Math.round(153), 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawColor(shadowColor);
        }
    }
}
