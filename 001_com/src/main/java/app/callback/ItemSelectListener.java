/*
 * Callback invoked with a chosen ThemeEntry and its position index.
 */
package app.callback;

import app.theme.ThemeEntry;

/**
 * 描述为：点选某Item处理
 * <p>
 */
public interface ItemSelectListener {
    void onItemSelected(ThemeEntry params, int index);
}
