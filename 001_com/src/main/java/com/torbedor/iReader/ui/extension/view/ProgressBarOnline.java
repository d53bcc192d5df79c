/*
 * Shows a horizontal progress bar made of two images: a progress image shifted sideways in
 * proportion to the progress value, and a highlight image that a self-reposting Runnable sweeps
 * across the filled part over and over. The Handler comes from the application instance, so the
 * loop runs on that Handler's thread and must be removed explicitly. It is removed on detach,
 * whenever a draw finds the highlight not shown, and on any visibility change other than VISIBLE.
 * Becoming VISIBLE restarts the loop from the reset position.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.read.edu.R;

public class ProgressBarOnline extends RelativeLayout {
    private ImageView progressImage;
    private ImageView highlightImage;
    private LayoutInflater inflater;
    public DisplayMetrics displayMetrics = null;
    private int progress = 0;
    private static int pauseDelay = 1000;
    private static int scrollStep = 10;
    private static int scrollStepMax = 20;
    private static int minScroll = 15;
    private Handler handler;
    /**
     * Each tick moves the highlight one step and reposts itself after scrollStep ms. When the next
     * step would pass the filled part, the highlight jumps back to its start and the next tick
     * waits pauseDelay ms instead.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            int scrollStep2 = ProgressBarOnline.getScrollStep();
            // The step size shrinks as scrollX falls. With a width of 1080: scrollX 1080 gives
            // (2160*20)/1080 = 40 px, and scrollX 0 gives 20 px. Below scrollX -270 the result
            // drops under 15, so minScroll takes over.
            int calc = ((ProgressBarOnline.getHighlightImage(ProgressBarOnline.this).getScrollX() + ProgressBarOnline.this.displayMetrics.widthPixels) * ProgressBarOnline.getScrollStepMax()) / ProgressBarOnline.this.displayMetrics.widthPixels;
            if (ProgressBarOnline.getMinScroll() > calc) {
                calc = ProgressBarOnline.getMinScroll();
            }
            // The lower bound is -(width*(progress-5))/100. With width 1080 and progress 50 it is
            // -486, so the sweep stops about 5% short of the progress edge.
            if (ProgressBarOnline.getHighlightImage(ProgressBarOnline.this).getScrollX() - calc > (-(ProgressBarOnline.this.displayMetrics.widthPixels * (ProgressBarOnline.getProgress(ProgressBarOnline.this) - 5))) / 100) {
                ProgressBarOnline.getHighlightImage(ProgressBarOnline.this).scrollBy(-calc, 0);
            } else {
                ProgressBarOnline.getHighlightImage(ProgressBarOnline.this).scrollTo(ProgressBarOnline.getHighlightImage(ProgressBarOnline.this).getMeasuredWidth(), 0);
                scrollStep2 = ProgressBarOnline.getPauseDelay();
            }
            ProgressBarOnline.this.postInvalidate();
            ProgressBarOnline.getUiHandler(ProgressBarOnline.this).postDelayed(ProgressBarOnline.getScrollRunnable(ProgressBarOnline.this), (long) scrollStep2);
        }
    };

    public ProgressBarOnline(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProgressBarOnline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public ProgressBarOnline(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        this.displayMetrics = APP.getAppContext().getResources().getDisplayMetrics();
        this.handler = IreaderApplication.getInstance().getHandler();
        this.inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        this.inflater.inflate(R.layout.online_progress_layout, this);
        this.progressImage = (ImageView) findViewById(R.id.online_progress_img);
        this.highlightImage = (ImageView) findViewById(R.id.online_progress_highlight);
    }

    public static int getScrollStep() {
        return scrollStep;
    }

    public static int getScrollStepMax() {
        return scrollStepMax;
    }

    public static int getPauseDelay() {
        return pauseDelay;
    }

    public static Runnable getScrollRunnable(ProgressBarOnline bar) {
        return bar.scrollRunnable;
    }

    public static int getMinScroll() {
        return minScroll;
    }

    public static int getProgress(ProgressBarOnline bar) {
        return bar.progress;
    }

    public static ImageView getHighlightImage(ProgressBarOnline bar) {
        return bar.highlightImage;
    }

    public static Handler getUiHandler(ProgressBarOnline bar) {
        return bar.handler;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The runnable calls postInvalidate on every tick, so this check runs each frame and ends
        // the loop once the highlight is no longer visible on screen.
        if (!this.highlightImage.isShown()) {
            this.handler.removeCallbacks(this.scrollRunnable);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.handler.removeCallbacks(this.scrollRunnable);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Puts the highlight at its start offset after every layout, because the measured width is
        // not known before that.
        this.highlightImage.scrollTo(this.highlightImage.getMeasuredWidth(), 0);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Offsets the progress image by the unfilled share of the screen width. For example,
        // progress 30 on a 1080 px screen scrolls it to 756.
        this.progressImage.scrollTo((this.displayMetrics.widthPixels * (100 - progress)) / 100, 0);
        postInvalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        // Pending runs are removed before reposting so only one loop is queued, and the first tick
        // comes 200 ms later.
        if (visibility == View.VISIBLE) {
            this.highlightImage.scrollTo(this.highlightImage.getMeasuredWidth(), 0);
            this.handler.removeCallbacks(this.scrollRunnable);
            this.handler.postDelayed(this.scrollRunnable, 200L);
        } else {
            this.handler.removeCallbacks(this.scrollRunnable);
        }
        super.setVisibility(visibility);
    }
}
