/*
 * Pauses and resumes a linked ShaderRotateView as scrolling moves it out of and back into view, so
 * its rotation holds still while none of it is visible.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DiagnoseScrollView extends ScrollView {

    private ShaderRotateView shaderRotateView;

    public DiagnoseScrollView(Context context) {
        this(context, null);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (shaderRotateView != null) {
            Rect rect = new Rect();
            getHitRect(rect);
            // getLocalVisibleRect refills rect with the visible part of the linked view and
            // returns true if any of it is on screen. Pause and resume are only called when the
            // state actually changes.
            if (shaderRotateView.getLocalVisibleRect(rect)) {
                if (shaderRotateView.isPaused()) {
                    shaderRotateView.resume();
                }
            } else if (!shaderRotateView.isPaused()) {
                shaderRotateView.pause();
            }
        }
    }

    public void setShaderRotateView(ShaderRotateView shaderRotateView) {
        this.shaderRotateView = shaderRotateView;
    }

}
