/*
 * Applies dark or light system bar appearance to a window or a view. Each method returns true when
 * it reached the styling step, and false when the helper or class is unavailable or an error is
 * caught.
 */
package app.core;

import android.os.Build;
import android.view.View;
import android.view.Window;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

public class SystemBarHelper {
  public static boolean setWindowDarkMode(Window window, boolean isDarkModel) {
    try {
      // A null proxy makes the method return false without changing the window; any Throwable is
      // logged and also yields false.
      Object proxy = SystemBarCompat.windowHelper.getProxy(window);
      if (proxy != null) {
        SystemBarCompat.windowHelper.setWindowDarkMode(proxy, window, isDarkModel);
        return true;
      }
    } catch (Throwable e) {
      LOG.e(e);
    }
    return false;
  }

  public static boolean setViewSystemBarMode(View view, boolean isDarkModel) {
    try {
      // loadClass throws ClassNotFoundException rather than returning null, so a missing class is
      // handled by the catch below.
      Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.aliyun.ams.systembar.SystemBarColorManager");
      if (clazz != null) {
        if (isDarkModel) {
          // The combined condition reduces to API 23 or above; on older versions dark mode changes
          // nothing, yet the method still returns true.
          if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT >= 23) {
            view.setSystemUiVisibility(SystemBarCompat.viewHelper.extraFlags
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
          }
        } else {
          // Light mode sets only the layout-fullscreen flag, which clears the light-status-bar
          // flag and the extra flags set above.
          view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        return true;
      }
    } catch (ClassNotFoundException e) {
      LOG.e(e);
    }
    return false;
  }
}
