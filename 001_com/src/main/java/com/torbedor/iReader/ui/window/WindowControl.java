/*
 * Manages overlay windows on an activity or fragment, keyed by an int, in a map that keeps
 * insertion order. show builds a window and attaches it to the fragment's view or to the activity
 * content, and registers windowListener. A close goes through the window's close, then
 * windowListener.onClose, then a removal posted to the application handler under the lock. The
 * last-inserted entry counts as the top window, and key 900000000 identifies the menu window.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class WindowControl implements IWindowControl {
    /**
     * Insertion order matters, because dispathKey and isWindowTopMenu treat the last entry as
     * topmost.
     */
    private LinkedHashMap<Integer, AbsWindow> windows;
    /**
     * Taken by addWindow and by the posted removal around their map and view changes.
     */
    private ReentrantLock lock;
    private Activity activity;
    private BaseFragment fragment;
    private FrameLayout.LayoutParams layoutParams;
    private ListenerWindow windowListener = new ListenerWindow() {
        @Override
        public void onClose(int key, AbsWindow currWindow) {
            // The removal is only posted, so the window can still be in the map when onClosed
            // runs.
            removeWindowView(key);
            if (currWindow.getListenerWindowStatus() != null) {
                currWindow.getListenerWindowStatus().onClosed(key);
            }
        }

        @Override
        public void onOpen(int key, AbsWindow currWindow) {
            if (currWindow.getListenerWindowStatus() != null) {
                currWindow.getListenerWindowStatus().onOpened(key);
            }
        }
    };

    public WindowControl(Activity activity) {
        this(activity, null);
    }

    public WindowControl(BaseFragment fragment) {
        // Takes the activity from the fragment, and windows are then added to the fragment's root
        // view.
        this(fragment.getActivity(), fragment);
    }

    public WindowControl(Activity activity, BaseFragment baseFragment) {
        this.activity = activity;
        this.fragment = baseFragment;
        lock = new ReentrantLock();
        windows = new LinkedHashMap<>();
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * 清除窗口
     */
    private void removeWindowView(final int keyCode) {
        // Runs later on the application handler. It detaches the window from its parent, clears
        // its children and drops its key. Any Throwable is caught and ignored, and the lock is
        // released in finally.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    final RelativeLayout win = windows.get(keyCode);
                    if (win != null) {
                        LOG.I("LOG", "----------tryCloseWindow------------");
                        final ViewGroup parent = (ViewGroup) win.getParent();
                        if (parent != null) {
                            parent.removeView(win);
                        }
                        win.removeAllViewsInLayout();
                        windows.remove(keyCode);
                    }
                } catch (Throwable e) {
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * 添加换窗口
     */
    private void addWindow(int keyCode, AbsWindow win) {
        try {
            lock.lock();
            View view;
            if (fragment != null) {
                view = fragment.findViewById(keyCode);
            } else {
                view = activity.getWindow().findViewById(keyCode);
            }
            // Refuses a key that already matches a view id in the hierarchy, or one that is
            // already in the map. A second show(5, w) returns here without adding anything.
            if (view != null) {
                return;
            }
            if (windows.get(keyCode) != null) {
                return;
            }
            windows.put(keyCode, win);
            win.setListenerWindow(windowListener);
            if (fragment != null) {
                final ViewGroup parent = (ViewGroup) fragment.getView();
                parent.addView(win, layoutParams);
            } else {
                activity.addContentView(win, layoutParams);
            }
            // Reached only after attaching succeeds.
            win.onOpen();
        } catch (Exception e) {
            LOG.e(e);
            // A window that could not be attached (e.g. the fragment has no view yet) is not kept
            // as showing, so a later show can add it.
            if (win.getParent() == null && windows.get(keyCode) == win) {
                windows.remove(keyCode);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void show(int keyCode, AbsWindow win) {
        if (win == null) {
            return;
        }
        LOG.I("LOG", "----------show------------");
        // build runs before the duplicate checks, so it runs even when addWindow then refuses the
        // key.
        win.build(keyCode);
        addWindow(keyCode, win);
    }

    @Override
    public void showWithoutAnimation(int keyCode, AbsWindow win) {
    }

    @Override
    public void dissmiss(int keyCode) {
        // The window is found by its key in the map (view ids like a menu item's 0 are no windows).
        // Its map entry is cleared later through windowListener.onClose.
        View view = windows.get(keyCode);
        if (view == null) {
            return;
        }
        ((AbsWindow) view).close();
    }

    @Override
    public void dismissWithoutAnimation(int keyCode) {
        // Same map lookup as dissmiss, closing the window without animation.
        View view = windows.get(keyCode);
        if (view == null) {
            return;
        }
        ((AbsWindow) view).closeWithoutAnimation();
    }

    @Override
    public synchronized boolean isShowing(int key) {
        // Stays true after dissmiss until the posted removal has run.
        return windows.containsKey(key);
    }

    @Override
    public AbsWindow getWindow(int key) {
        return windows.get(key);
    }

    @Override
    public AbsWindow getMenuWindows() {
        // Key 900000000 is treated as the menu window throughout this class.
        return getWindow(900000000);
    }

    @Override
    public boolean canCloseMenu() {
        return isWindowTopMenu();
    }

    @Override
    public boolean canOpenMenu() {
        // Returns true only when no window at all is shown. For example, one non-menu window gives
        // size 1 and a result of false.
        if (windows.isEmpty()) {
            return true;
        }
        if (windows.containsKey(900000000) || windows.size() > 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canShowMenu() {
        // Like canOpenMenu, this is true only for an empty map.
        if (windows.containsKey(900000000)) {
            return false;
        }
        if (!windows.containsKey(900000000) && windows.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasShowMenu() {
        return windows.containsKey(900000000);

    }

    @Override
    public boolean hasShowWindow() {
        if (windows.size() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean dispathKey(KeyEvent event) {

        // On ACTION_DOWN of BACK, or of MENU when hosted by a fragment, it closes the
        // last-inserted window and consumes the event. With keys 3 then 7 shown, window 7 closes.
        // Every other key or action returns false.
        if (windows.isEmpty()) {
            return false;
        } else {
            AbsWindow win = null;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || (fragment != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
                    Iterator<Map.Entry<Integer, AbsWindow>> it = windows.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, AbsWindow> pairs = it.next();
                        win = pairs.getValue();
                    }
                }
            }
            if (win != null) {
                win.close();
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前页面展示的是否是菜单页面
     */
    public boolean isWindowTopMenu() {
        // Stays -1 for an empty map, which gives false. Otherwise it ends as the last-inserted
        // key.
        int key = -1;
        Iterator<Map.Entry<Integer, AbsWindow>> it = windows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AbsWindow> pairs = it.next();
            key = pairs.getKey();
        }
        return key == 900000000;
    }


    /**
     * Forwards to every shown window.
     */
    public void resetByMultiWindow(boolean isLandscape) {
        java.util.Collection<AbsWindow> ss = windows.values();
        for (AbsWindow s : ss) {
            if (s != null) {
                s.resetByMultiWindow(isLandscape);
            }
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        java.util.Collection<AbsWindow> ss = windows.values();
        for (AbsWindow s : ss) {
            if (s != null) {
                s.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
    }


    /**
     * Only empties the map, and attached window views stay in place.
     */
    public void clear() {
        windows.clear();
    }
}
