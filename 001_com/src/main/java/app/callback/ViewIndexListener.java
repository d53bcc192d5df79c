/*
 * Callback reporting which position index was selected within a view.
 */
package app.callback;

import android.view.View;

/**
 * 该接口描述为：View的第几个下标事件变化回调
 * <p>
 */
public interface ViewIndexListener {
    void onIndexSelected(View view, int position);
}
