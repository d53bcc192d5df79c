package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A loading view showing the two bouncing balls of BallProgressBarDrawable. */
public class BallProgressBar extends View {

    private final BallProgressBarDrawable drawable = new BallProgressBarDrawable();

    public BallProgressBar(Context context) {
        super(context);
        init();
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BallProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackground(drawable);
    }

    public void startBallAnimation() {
        drawable.startBallAnimation();
    }

    public void stopBallAnimation() {
        drawable.stopBallAnimation();
    }

    public void setMaxRadius(float maxRadius) {
        drawable.setMaxRadius(maxRadius);
    }

    public void setMinRadius(float minRadius) {
        drawable.setMinRadius(minRadius);
    }

    public void setmDistance(int distance) {
        drawable.setmDistance(distance);
    }

    @Override
    protected void onDetachedFromWindow() {
        drawable.stopBallAnimation();
        super.onDetachedFromWindow();
    }
}
