/*
 * A RelativeLayout that hands rounded-corner clipping and border drawing to a RadiusHelperView.
 * The helper reads attributes in the constructor, gets the new size from onSizeChanged, and clips
 * before each draw pass and paints after it. invalidate and setRadius keep the helper attached to
 * this view and the view redrawn.
 */
package com.torbedor.iReader.ui.view.widget.rcHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.core.RadiusHelperView;

public class RCRelativeLayout extends RelativeLayout {

    private RadiusHelperView radiusHelper = new RadiusHelperView();

    public RCRelativeLayout(Context context) {
        this(context, null);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radiusHelper.init(context, attrs);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Clipping happens before the children are drawn and the border after, so the border is
        // painted on top of the children.
        radiusHelper.clipCanvas(canvas);
        super.dispatchDraw(canvas);
        radiusHelper.drawBorder(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        radiusHelper.clipDraw(canvas);
        super.draw(canvas);
        radiusHelper.draw(canvas);
    }

    @Override
    public void invalidate() {
        // May run from the super constructor before the field is initialized.
        if (radiusHelper != null) {
            radiusHelper.attachView(this);
        }
        super.invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The helper is given the view and its new width and height on every size change.
        radiusHelper.applyStyle(this, w, h);
    }

    public void setRadius(int radius) {
        radiusHelper.setRadius(radius);
        // Redraws the view so the new radius shows, going through the invalidate override above.
        invalidate();
    }

}
