package com.torbedor.iReader.ui.extension.view;

import android.os.Handler;
import android.os.Message;

// Drives a listener in fixed steps, one step per frame delay, until the listener stops it.
class SlideAnimator {
    private static int messageWhat = 256;
    private static int defaultVelocity = 7;
    private static int frameDelay = 16;
    private int startValue;
    private int endValue;
    private int currentValue;
    private boolean running = false;
    private OnAnimateListener onAnimateListener;
    private int velocity = defaultVelocity;
    private AnimationHandler handler = new AnimationHandler();

    private SlideAnimator() {
    }

    public interface OnAnimateListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationStep(int value);

        boolean shouldContinue();
    }

    public static SlideAnimator getDefault() {
        return new SlideAnimator();
    }

    public SlideAnimator setOnAnimateListener(OnAnimateListener l) {
        if (l == null) {
            throw new IllegalArgumentException("onAnimateListener can not be null");
        }
        onAnimateListener = l;
        return this;
    }

    /**
     * Only the sign of end minus begin is used, and every step passes the same signed velocity.
     * For example, start(0, 100) at velocity 7 calls onAnimationStep(7) each frame until
     * shouldContinue is false. Equal values end immediately without onAnimationStart.
     */
    public void start(int begin, int end) {
        running = true;
        startValue = begin;
        endValue = end;
        currentValue = velocity;
        if (endValue > startValue) {
            currentValue = Math.abs(currentValue);
        } else if (endValue < startValue) {
            currentValue = -Math.abs(currentValue);
        } else {
            running = false;
            onAnimateListener.onAnimationEnd();
            return;
        }
        onAnimateListener.onAnimationStart();
        // The first step runs synchronously in the caller; later steps follow every 16 ms through
        // the handler.
        new StepRunnable().run();
    }

    public void stop() {
        running = false;
    }

    public void setVelocity(int velocity) {
        // Zero or negative falls back to 7, because the direction comes from start, not from this
        // value.
        if (velocity <= 0) {
            this.velocity = defaultVelocity;
        } else {
            this.velocity = velocity;
        }
    }

    public static class AnimationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageWhat && msg.obj != null) {
                ((Runnable) msg.obj).run();
            }
        }
    }

    public class StepRunnable implements Runnable {

        @Override
        public void run() {
            // After stop(), a pending step still arrives but returns here without calling
            // onAnimationEnd.
            if (!running) {
                return;
            }
            onAnimateListener.onAnimationStep(currentValue);
            if (onAnimateListener.shouldContinue()) {
                scheduleNext();
            } else {
                stop();
                onAnimateListener.onAnimationEnd();
            }
        }

        private void scheduleNext() {
            Message msg = handler.obtainMessage();
            msg.what = messageWhat;
            msg.obj = this;
            handler.sendMessageDelayed(msg, frameDelay);
        }
    }

}
