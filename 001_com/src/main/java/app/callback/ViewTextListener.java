/*
 * Callback passing a view's text together with an event code and parameter.
 */
package app.callback;

import android.view.View;

/**
 * 该接口描述为：View的字符串事件变化回调
 * <p>
 */
public interface ViewTextListener {
    void onTextAction(View view, CharSequence text, int event, Object param);
}
