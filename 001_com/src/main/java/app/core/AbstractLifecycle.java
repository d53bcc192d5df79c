/*
 * Tracks an on/off flag for a component: activate sets the volatile activated field to true and
 * deactivate sets it false, and any subclass override of either must call the super method.
 */
package app.core;

import androidx.annotation.CallSuper;

/**
 * <p>
 *   生命周期组件；
 * </p>
 */
public abstract class AbstractLifecycle {

    /**
     * Volatile so that a change made by activate or deactivate on one thread is visible to readers
     * on other threads.
     */
    public volatile boolean activated = false;

    public static long primaryTimestamp;

    public static long secondaryTimestamp;

    /**
     * <p>
     *     在进入该函数之前，你可以定义一些比如状态变量的变化等；
     * </p>
     */
    @CallSuper
    public void activate( String tag ) {
        activated = true;
    }

    /**
     * <p>
     *     在进入该函数之前，你可以定义一些比如状态变量的变化等；
     *
     * </p>
     */
    @CallSuper
    public void deactivate(String tag ) {
        activated = false;
    }

    public boolean isActive() {
        return false;
    }

}
