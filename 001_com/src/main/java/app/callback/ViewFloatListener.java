/*
 * Callback reporting a view's scroll progress as a float percentage.
 */
package app.callback;

import android.view.View;

/**
 * 该接口描述为：View的Float类型值事件变化回调
 * <p>
 */
public interface ViewFloatListener {
    void onScroll(View view, float percent);
}
