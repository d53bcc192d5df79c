package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** The fades, slides and scalings of the shelf, cloud and reading screens. */
public class AnimUtil {

    private static void start(View view, Animation animation, long duration, boolean fillAfter,
            Animation.AnimationListener listener) {
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    public static void alphaAnimation(View view, float fromAlpha, float toAlpha, long duration, boolean fillAfter,
            Animation.AnimationListener listener) {
        start(view, new AlphaAnimation(fromAlpha, toAlpha), duration, fillAfter, listener);
    }

    public static void animateAlpha(View view, float fromAlpha, float toAlpha, long duration, boolean fillAfter,
            Animation.AnimationListener listener) {
        alphaAnimation(view, fromAlpha, toAlpha, duration, fillAfter, listener);
    }

    public static void startAlpha(View view, float fromAlpha, float toAlpha, long duration, boolean fillAfter,
            Animation.AnimationListener listener) {
        alphaAnimation(view, fromAlpha, toAlpha, duration, fillAfter, listener);
    }

    public static void scaleAnimation(View view, float fromX, float toX, float fromY, float toY, long duration,
            boolean fillAfter, Animation.AnimationListener listener) {
        start(view, new ScaleAnimation(fromX, toX, fromY, toY), duration, fillAfter, listener);
    }

    /** Scales and fades together; the opacity goes the way of the width. */
    public static void animateScaleAlpha(View view, float fromX, float toX, float fromY, float toY, long duration,
            boolean fillAfter, Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(fromX, toX, fromY, toY));
        set.addAnimation(new AlphaAnimation(fromX, toX));
        start(view, set, duration, fillAfter, listener);
    }

    /** A slide given in TranslateAnimation's terms (each value with its Animation.ABSOLUTE/RELATIVE_ type). */
    public static void translateAnimation(View view, int fromXType, float fromX, int toXType, float toX, int fromYType,
            float fromY, int toYType, float toY, long duration, Animation.AnimationListener listener) {
        start(view, new TranslateAnimation(fromXType, fromX, toXType, toX, fromYType, fromY, toYType, toY), duration,
                false, listener);
    }

    public static void animateScale(View view, int fromXType, float fromX, int toXType, float toX, int fromYType,
            float fromY, int toYType, float toY, long duration, Animation.AnimationListener listener) {
        translateAnimation(view, fromXType, fromX, toXType, toX, fromYType, fromY, toYType, toY, duration, listener);
    }

    public static void startTranslate(View view, int fromXType, float fromX, int toXType, float toX, int fromYType,
            float fromY, int toYType, float toY, long duration, Animation.AnimationListener listener) {
        translateAnimation(view, fromXType, fromX, toXType, toX, fromYType, fromY, toYType, toY, duration, listener);
    }

    /** A slide in pixels from (fromX, fromY) to (toX, toY) off the view's place. */
    public static void startTranslateAnimation(View view, float fromX, float toX, float fromY, float toY, long duration,
            boolean fillAfter, Animation.AnimationListener listener) {
        start(view, new TranslateAnimation(fromX, toX, fromY, toY), duration, fillAfter, listener);
    }

    public static void translateY(View view, float fromY, float toY, long duration, boolean fillAfter,
            Animation.AnimationListener listener) {
        start(view, new TranslationYAnimation(view, fromY, toY), duration, fillAfter, listener);
    }

    /** The same slide as an Animator, to be played with others; unless keepEnd, the view goes back after it. */
    public static Animator createTranslateAnimator(final View view, float fromX, float toX, float fromY, float toY,
            boolean keepEnd) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", fromX, toX),
                ObjectAnimator.ofFloat(view, "translationY", fromY, toY));
        if (!keepEnd) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                }
            });
        }
        return set;
    }

    /** Fades and slides the view vertically at once. */
    public static void animateTranslation(View view, float fromAlpha, float toAlpha, float fromY, float toY,
            long duration, AnimatorListenerAdapter listener) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha),
                ObjectAnimator.ofFloat(view, "translationY", fromY, toY));
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }
}
