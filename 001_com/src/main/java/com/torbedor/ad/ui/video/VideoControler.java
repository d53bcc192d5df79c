/*
 * Builds a video overlay in code: a dark 50 dp bar along the bottom holds a play/pause button on
 * the left and a progress view over the rest, and a 30 dp back button sits near the top-left
 * corner. A click on the play/pause button flips its status between 1 and 2 and reports the new
 * status to the registered callback. The host gets the back button from getBackView, pushes the
 * playback position through setProgress, and can set the button status without a callback through
 * setVideoPauseStartStatus.
 */
package com.torbedor.ad.ui.video;

import static com.torbedor.ad.util.AdUtil.dpToPx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

public class VideoControler extends RelativeLayout {

    private PauseStartCallBack pauseStartCallBack;
    private VideoBackBtn backBtn;
    private VideoPauseStartBtn pauseStartBtn;
    private VideoProgressView progressView;
    private RelativeLayout controlBar;

    public VideoControler(Context context) {
        super(context);
        initViews(context);
    }

    public VideoControler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public VideoControler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {

        // In the params below, -1 and -2 are LayoutParams.MATCH_PARENT and WRAP_CONTENT.
        int spaceInSP           = dpToPx(context, 10);
        int controlBarHeightInSP = dpToPx(context, 50);

        LayoutParams controlerBarParams = new LayoutParams(-1, controlBarHeightInSP);
        controlerBarParams.addRule(ALIGN_PARENT_BOTTOM);

        LayoutParams pauseStartBtnParams = new LayoutParams(-2, -2);
        pauseStartBtnParams.addRule(ALIGN_PARENT_LEFT);
        // The button is made square at the bar height with 10 dp on each side, so it ends 70 dp
        // from the left (10 + 50 + 10), which is where the progress view's left margin begins.
        pauseStartBtnParams.width = controlBarHeightInSP;
        pauseStartBtnParams.height = controlBarHeightInSP;

        pauseStartBtnParams.leftMargin = spaceInSP;
        pauseStartBtnParams.rightMargin = spaceInSP;

        LayoutParams progressBarParams = new LayoutParams(-1, controlBarHeightInSP);
        progressBarParams.leftMargin = dpToPx(context, 70);

        controlBar = new RelativeLayout(context);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setLayoutParams(controlerBarParams);
        controlBar.setBackgroundColor(0xdd2b2c2f);

        pauseStartBtn = new VideoPauseStartBtn(context);
        pauseStartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's status is changed before the callback runs, so the callback finds
                // the button already showing destStatus.
                int currentStatus = pauseStartBtn.getStatus();
                // status 1 switches to 2, any other status switches to 1
                int destStatus = currentStatus == 1 ? 2 : 1;

                pauseStartBtn.setStatus(destStatus);
                if (pauseStartCallBack != null) {
                    pauseStartCallBack.onStatusChanged(destStatus);
                }
            }
        });

        progressView = new VideoProgressView(context);

        controlBar.addView(pauseStartBtn, pauseStartBtnParams);
        controlBar.addView(progressView, progressBarParams);

        // The bar keeps its bottom-aligned params, so it sits on the overlay's bottom edge at full
        // width.
        addView(controlBar, controlerBarParams);

        backBtn = new VideoBackBtn(context);
        // The back button is 30 dp square and inset 15 dp from the top and left, clear of the
        // bottom bar.
        LayoutParams backBtnParams = new LayoutParams(dpToPx(context, 30), dpToPx(context, 30));
        backBtnParams.topMargin = dpToPx(context, 15);
        backBtnParams.leftMargin = dpToPx(context, 15);
        addView(backBtn, backBtnParams);

    }

    public void setPauseStartCallBack(PauseStartCallBack callBack) {
        pauseStartCallBack = callBack;
    }

    /**
     * Sets the shown status without calling the callback, so the host can match the button to
     * playback state without the change echoing back.
     */
    public void setVideoPauseStartStatus(int status) {
        if (pauseStartBtn != null) {
            pauseStartBtn.setStatus(status);
        }
    }

    public View getBackView() {
        return backBtn;
    }

    public void setProgress(long currentPos, long duration) {
        progressView.updateProgress(currentPos, duration);
    }


    /**
     * Receives the status a click switched the play/pause button to: 2 when it was 1, and 1
     * otherwise.
     */
    public interface PauseStartCallBack {

        void onStatusChanged(int currentMode);
    }

}
