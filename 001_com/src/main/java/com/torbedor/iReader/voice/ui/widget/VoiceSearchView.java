package com.torbedor.iReader.voice.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 书架上的语音条：start() 后显示播放中的动画，stop() 后停止
 */
public class VoiceSearchView extends View {
    private VoiceAnimDrawable animDrawable;

    public VoiceSearchView(Context context) {
        this(context, null);
    }

    public VoiceSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animDrawable = new VoiceAnimDrawable(this, 0F);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        animDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() > 0 && getHeight() > 0) {
            animDrawable.draw(canvas);
        }
    }

    public void start() {
        animDrawable.start();
        invalidate();
    }

    public void stop() {
        animDrawable.stop();
        invalidate();
    }
}
