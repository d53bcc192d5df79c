/*
 * ValueAnimator subclass that provides pause and resume on Android versions before KITKAT, where
 * ValueAnimator lacks them. On KITKAT and later it delegates to the platform and mirrors the state
 * in manuallyPaused. On older versions, pause saves the play time and listeners, detaches the
 * listeners and cancels. Resume re-adds the listeners, restarts, and seeks back to the saved time.
 * The static factories mirror ValueAnimator's ofX methods but return this subclass.
 */
package cover;

import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;

import java.util.ArrayList;

public class PausableAnimator extends ValueAnimator {
    /**
     * Pause flag read by isPaused before KITKAT; on later versions it is only kept in sync.
     */
    public boolean manuallyPaused = false;
    /**
     * Play time captured at pause; used only on the pre-KITKAT path.
     */
    public long pausedPlayTime = 0;
    public ArrayList<AnimatorListener> pausedListeners;
    public long lastSeekTime = 0L;

    public PausableAnimator() {
        super();
    }

    /**
     * 静态构造方法
     * @param values 动画数值
     * @return 动画器
     */
    public static PausableAnimator ofFloatValues(float... values) {
        PausableAnimator animator = new PausableAnimator();
        animator.setFloatValues(values);
        return animator;
    }

    /**
     * 静态构造方法
     * @param values 动画数值
     * @return 动画器
     */
    public static PausableAnimator ofIntValues(int... values) {
        PausableAnimator va = new PausableAnimator();
        va.setIntValues(values);
        return va;
    }

    /**
     * 静态构造方法
     * @param values 动画数值
     * @return 动画器
     */
    public static PausableAnimator ofObjectValues(TypeEvaluator evaluator, Object... values) {
        PausableAnimator va = new PausableAnimator();
        va.setObjectValues(values);
        va.setEvaluator(evaluator);
        return va;
    }

    /**
     * 静态构造方法
     * @param values 动画数值
     * @return 动画器
     */
    public static PausableAnimator ofPropertyValues(PropertyValuesHolder... values) {
        PausableAnimator anim = new PausableAnimator();
        anim.setValues(values);
        return anim;
    }

    @Override
    public boolean isPaused() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return super.isPaused();
        } else {
            return manuallyPaused;
        }
    }

    @Override
    public void pause() {
        // Without this guard a second pause would overwrite the saved play time and listener list.
        if (!isPaused()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                super.pause();
                manuallyPaused = true;
            } else {
                manuallyPaused = true;
                pausedPlayTime = getCurrentPlayTime();
                pausedListeners = getListeners(); // Register listeners to be re-registered when resume() is called
                if (pausedListeners != null && pausedListeners.size() > 0) {
                    // Copied because getListeners returns the animator's own list, which
                    // removeAllListeners empties.
                    pausedListeners = new ArrayList<AnimatorListener>(pausedListeners);
                }
                // Listeners are detached before cancel so they do not receive cancel and end
                // callbacks for a pause.
                removeAllListeners();
                cancel();
            }
        }
    }

    @Override
    public void resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.resume();
            manuallyPaused = false;
        } else {
            if (manuallyPaused) {
                // The start delay is cleared so the resumed animation does not wait a second time.
                setStartDelay(0);
                if (pausedListeners != null) {
                    for (AnimatorListener listener : pausedListeners) {
                        addListener(listener);
                    }
                }
                // The seek must follow start, because start resets the play time. For example,
                // pausing at 400 ms of 1000 ms resumes at 400 ms. Listeners added above receive
                // onAnimationStart again.
                start();
                // 从暂停时的进度继续播放
                setCurrentPlayTime(pausedPlayTime);
                pausedListeners = null;
            }
            // Reset even when not paused, so a resume without a pause is harmless.
            manuallyPaused = false;
        }
    }

    @Override
    public void start() {
        super.start();
    }
}
