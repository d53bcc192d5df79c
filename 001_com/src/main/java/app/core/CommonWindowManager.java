/*
 * Singleton that keeps at most one window per mode and forwards string messages to callbacks set
 * from outside. registerWindow stores and shows a window only if its mode is still free.
 * unregisterWindow removes and dismisses it, and isWindowsEmpty reports whether any remain. Each
 * notify method forwards only non-empty content, and only to a callback that its setter has
 * already installed; otherwise the call does nothing.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;

import java.util.LinkedHashMap;

public class CommonWindowManager {
    public final static int MODE_TWO = 2;
    public final static int MODE_THREE = 3;
    public final static int MODE_FOUR = 4;
    /**
     * Keyed by mode, so each mode holds one window at most; LinkedHashMap keeps insertion order.
     */
    private LinkedHashMap<Integer, CommonWindow> windows = new LinkedHashMap<>();

    private static volatile CommonWindowManager instance = null;

    private CommonWindowManager() {
    }

    public static CommonWindowManager getInstance() {
        if (instance == null) {
            synchronized (CommonWindowManager.class) {
                if (instance == null) {
                    instance = new CommonWindowManager();
                }
            }
        }
        return instance;
    }

    /**
     * jsb 搜索回调
     */
    private SearchListener searchListener;

    /**
     * jsb 周刊搜索回调
     */
    private MessageListener magazineCallback;

    /**
     * jsb 书架搜索回调
     */
    private MessageCallback sfCallback;
    /**
     * jsb 重排序回调
     */
    private ReorderCallback ReorderCallback;

    public void notifyMagazine(final String content) {
        if (magazineCallback != null && !TextUtils.isEmpty(content)) {
            magazineCallback.onMessage(content);
        }
    }

    public void notifySf(final String content) {
        if (sfCallback != null && !TextUtils.isEmpty(content)) {
            sfCallback.onMessage(content);
        }
    }

    public void notifyReorder(final String content) {
        if (ReorderCallback != null && !TextUtils.isEmpty(content)) {
            ReorderCallback.onReorder(content);
        }
    }

    /**
     * Only modes 1 and 2 reach onSearch, and the mode is passed through unchanged. Any other
     * value, such as MODE_THREE, is dropped silently.
     */
    public void notifyBkct(int mode, String content) {
        if (searchListener != null && !TextUtils.isEmpty(content)) {
            switch (mode) {
                case 1:
                    searchListener.onSearch(content, 1);
                    break;
                case 2:
                    searchListener.onSearch(content, 2);
                    break;
            }
        }
    }

    /*管理在内部的累加*/
    public void registerWindow(final int mode, CommonWindow window) {
        // Registering a mode that is already taken is ignored: the new window is neither stored
        // nor shown.
        if (windows.containsKey(mode)) {
            return;
        }
        // A null window is still stored, so it occupies its mode and makes isWindowsEmpty return
        // false.
        windows.put(mode, window);
        if (window != null) {
            window.show();
        }
    }

    /*管理在内部的累减*/
    public void unregisterWindow(final int mode, CommonWindow window) {
        if (!windows.containsKey(mode)) {
            return;
        }
        windows.remove(mode);
        window.dismiss();
    }

    /*判断windows是否为空*/
    public boolean isWindowsEmpty() {
        return windows.size() == 0;
    }

    public void setIJSBkctCallBack(SearchListener callback) {
        this.searchListener = callback;
    }

    public void setIJSBkrdMazineCallBack(MessageListener callback) {
        this.magazineCallback = callback;
    }

    public void setIJSBksfCallBack(MessageCallback callback) {
        this.sfCallback = callback;
    }

    public void setIJSReOrderCallbk(ReorderCallback callback) {
        this.ReorderCallback = callback;
    }
}
