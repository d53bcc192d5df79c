/*
 * Callback invoked when an ItemData has been bound to a view.
 */
package app.callback;

import android.view.View;

import app.item.ItemData;

/**
 * 该接口描述为：View的Item事件变化回调
 * <p>
 */
public interface ViewItemListener {
    void onItemBound(View view, ItemData itemData);
}
