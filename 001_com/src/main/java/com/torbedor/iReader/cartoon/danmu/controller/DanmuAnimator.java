/*
 * Drives one danmu track's scrolling clock: a linear animator with an effectively unbounded
 * duration that hands the elapsed play time in milliseconds to the attached TrackLayout on every
 * frame. Pause and cancel clear the callback. Start and resume only fill it when it is empty, so a
 * layout passed to them is ignored while another is still attached. setCallback replaces it
 * unconditionally.
 */
package com.torbedor.iReader.cartoon.danmu.controller;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import app.core.PausableValueAnimator;
import app.core.TrackLayout;

/**
 * 弹幕动画
 */
class DanmuAnimator {

    /**
     * Integer.MAX_VALUE ms is about 24.8 days, so the animation never ends in practice; only the
     * play time matters, not the animated fraction.
     */
    private static final long MAX_DURATION = Integer.MAX_VALUE;
    private PausableValueAnimator animator;
    private TrackLayout callback;
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (callback != null) {
                callback.update(animation.getCurrentPlayTime());
            }
        }
    };

    public DanmuAnimator(long delay) {
        animator = PausableValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(MAX_DURATION);
        // The start delay staggers only the first run; start() later resets it to zero.
        animator.setStartDelay(delay);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void pause() {
        if (!animator.isPaused()) {
            animator.pause();
            callback = null;
        }
    }

    public boolean isPaused() {
        return animator.isPaused();
    }

    /**
     * 重新开启动画，起始时间
     *
     * @param layout TrackLayout的实现类
     */
    public void start(TrackLayout layout) {
        animator.cancel();
        animator.setStartDelay(0);
        if (callback == null) {
            callback = layout;
        }
        // Removing before adding keeps exactly one copy of the listener, so update is not called
        // twice per frame.
        animator.removeUpdateListener(updateListener);
        animator.addUpdateListener(updateListener);
        animator.start();
    }

    public void resume(TrackLayout layout) {
        if (callback == null) {
            callback = layout;
        }
        // A paused clock continues from its play time and one never started begins from zero; a
        // clock that is already running is left alone.
        if (animator.isPaused()) {
            animator.removeUpdateListener(updateListener);
            animator.addUpdateListener(updateListener);
            animator.resume();

        } else if (!animator.isStarted()) {
            animator.removeUpdateListener(updateListener);
            animator.addUpdateListener(updateListener);
            animator.start();
        }
    }

    /**
     * Unlike cancel, keeps the callback attached.
     */
    public void stop() {
        animator.cancel();
    }

    public void setCallback(TrackLayout layout) {
        callback = layout;
    }

    public void cancel() {
        animator.cancel();
        callback = null;
    }
}
