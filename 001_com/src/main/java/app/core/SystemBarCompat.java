package app.core;

import android.view.Window;

/** Reaches the YunOS status bar colour manager by reflection; on other systems there is none. */
public class SystemBarCompat {
    static final String MANAGER_CLASS = "com.aliyun.ams.systembar.SystemBarColorManager";

    public static final WindowHelper windowHelper = new WindowHelper();
    public static final ViewHelper viewHelper = new ViewHelper();

    public static class WindowHelper {
        /** The manager for this window; throws where the system has no such class. */
        public Object getProxy(Window window) throws Exception {
            return Class.forName(MANAGER_CLASS).getConstructor(Window.class).newInstance(window);
        }

        public void setWindowDarkMode(Object proxy, Window window, boolean dark) throws Exception {
            proxy.getClass().getMethod("setStatusBarDarkMode", Window.class, boolean.class).invoke(proxy, window, dark);
        }
    }

    public static class ViewHelper {
        /** Flags kept beside the light-status-bar flag; stock Android adds none. */
        public final int extraFlags = 0;
    }
}
