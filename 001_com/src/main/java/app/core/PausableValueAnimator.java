/*
 * ValueAnimator whose pause and resume also work below API 19. From 19 on they delegate to the
 * platform. Below it, pause saves the play time and listeners, detaches the listeners and cancels;
 * resume re-adds them, restarts and seeks back. The static factories mirror ValueAnimator's but
 * return this subclass.
 */
package app.core;

import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;

import java.util.ArrayList;

public class PausableValueAnimator extends ValueAnimator {
    /**
     * Pause state for API levels below 19; also kept in step on 19 and up.
     */
    private boolean paused = false;
    private long pausedPlayTime = 0;
    private ArrayList<AnimatorListener> pausedListeners;
    private long lastPlayTime = 0;

    public PausableValueAnimator() {
        super();
    }

    public static PausableValueAnimator ofPropertyValuesHolder(PropertyValuesHolder... values) {
        PausableValueAnimator anim = new PausableValueAnimator();
        anim.setValues(values);
        return anim;
    }

    public static PausableValueAnimator ofObject(TypeEvaluator evaluator, Object... values) {
        PausableValueAnimator anim = new PausableValueAnimator();
        anim.setObjectValues(values);
        anim.setEvaluator(evaluator);
        return anim;
    }

    public static PausableValueAnimator ofInt(int... values) {
        PausableValueAnimator anim = new PausableValueAnimator();
        anim.setIntValues(values);
        return anim;
    }

    public static PausableValueAnimator ofFloat(float... values) {
        PausableValueAnimator anim = new PausableValueAnimator();
        anim.setFloatValues(values);
        return anim;
    }

    @Override
    public boolean isPaused() {
        // Animator.pause and isPaused exist only from API 19, so older levels rely on the local
        // flag.
        if (Build.VERSION.SDK_INT >= 19) {
            return super.isPaused();
        }
        return paused;
    }

    @Override
    public void pause() {
        if (!isPaused()) {
            if (Build.VERSION.SDK_INT >= 19) {
                super.pause();
                paused = true;
            } else {
                paused = true;
                pausedPlayTime = getCurrentPlayTime();
                pausedListeners = this.getListeners();
                if (pausedListeners != null && pausedListeners.size() > 0) {
                    // Copied so that removeAllListeners cannot empty the saved list.
                    pausedListeners = new ArrayList<>(pausedListeners);
                }
                this.removeAllListeners();
                // Listeners are removed first so the cancel callbacks do not reach them.
                cancel();
            }
        }
    }

    @Override
    public void resume() {
        if (Build.VERSION.SDK_INT >= 19) {
            super.resume();
            paused = false;
        } else if (paused) {
            // Cleared so the restart does not wait through the original start delay again.
            this.setStartDelay(0);
            if (pausedListeners != null) {
                for (AnimatorListener pausedListener : pausedListeners) {
                    this.addListener(pausedListener);
                }
            }
            start();
            // Seeks after starting: paused at 300 ms of a 1000 ms run, the restarted animation
            // continues from 300 ms.
            setCurrentPlayTime(pausedPlayTime);
            pausedListeners = null;
        }
        // Reset on every path, including a resume with no prior pause.
        paused = false;
    }

    @Override
    public void start() {
        super.start();
    }
}
