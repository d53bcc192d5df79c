/*
 * Abstract base that keeps a public ready flag, set by onStart and cleared by onStop; subclasses
 * that override either method must call super so the flag stays in step.
 */
package app.core;

import androidx.annotation.CallSuper;

public abstract class ActivityLifecycleBase {
    public boolean ready;

    @CallSuper
    public void onStart(String name) {
        this.ready = true;
    }

    @CallSuper
    public void onStop() {
        this.ready = false;
    }

    public boolean isReady() {
        return false;
    }

    public ActivityLifecycleBase() {
        this.ready = false;
    }
}
