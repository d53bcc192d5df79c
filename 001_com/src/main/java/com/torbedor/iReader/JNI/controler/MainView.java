package com.torbedor.iReader.JNI.controler;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.JNI.UICore;

/** The view the core draws the current page into. */
public class MainView extends View {
    private final UICore mCore;

    public MainView(Context context, UICore core) {
        super(context);
        mCore = core;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCore.onSurfaceChange(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCore.drawPage(canvas);
    }
}
