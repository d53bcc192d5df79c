/*
 * Toggles a vendor-specific dark status bar icon flag by reflection on WindowManager.LayoutParams.
 * The three dark-icon methods follow the same steps. They look up the static flag constant and the
 * per-instance flags field, set or clear that bit, and push the params back. On API 23 and later
 * they also call ViewLightMode for the window or view. Each method returns true only if every step
 * ran. If a field is missing, as on devices whose LayoutParams lack it, the error is caught and
 * logged and the method returns false.
 */
package app.core;

import vendor.ViewLightMode;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Field;

public class StatusBarUtil {

    public static boolean setMeizuDarkStatusIcon(Window window, boolean dark) {
        if (window == null) {
            return false;
        }
        boolean result = false;
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag constant is static, so it is read with a null instance.
            int darkFlagValue = darkFlag.getInt(null);
            int flags = meizuFlags.getInt(lp);
            // Sets or clears only the flag bit; with flags 0x10 and a flag value of 0x200, dark
            // gives 0x210 and light gives 0x10.
            meizuFlags.setInt(lp, dark ? flags | darkFlagValue : flags & ~darkFlagValue);
            // The edited params take effect only after they are passed back to the window.
            window.setAttributes(lp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ViewLightMode.apply(window, dark);
            }
            result = true;

        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }
    
    public static boolean setMeizuDarkStatusIconLegacy(Window window, boolean dark) {
        if (window == null) {
            return false;
        }
        boolean result = false;
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int darkFlagValue = darkFlag.getInt(null);
            int flags = meizuFlags.getInt(lp);
            // Uses the same bit update as setMeizuDarkStatusIcon; only the ViewLightMode call that
            // follows differs.
            meizuFlags.setInt(lp, dark ? flags | darkFlagValue : flags & ~darkFlagValue);
            window.setAttributes(lp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ViewLightMode.update(window, dark);
            }
            result = true;

        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }

    public static boolean setMeizuStatusBarFlags(Window window, boolean dark) {
    	boolean rst = false;
		if(window != null){
			WindowManager.LayoutParams attr = window.getAttributes();
			// On KitKat and later this only adds the translucent status flag and ignores dark.
			// Older versions toggle bit 0x40 in the vendor flags field directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				attr.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setAttributes(attr);
				rst = true;
			}else{
				try {
		            Class<?> cls = attr.getClass();
		            Field tmpFlagField = cls.getDeclaredField("meizuFlags");
		            tmpFlagField.setAccessible(true);
		            int tmpOrigFlag = tmpFlagField.getInt(attr);
		            tmpFlagField.setInt(attr, dark?
		                    (tmpOrigFlag | 0x00000040) :
		                    (tmpOrigFlag & ~0x00000040));
		            window.setAttributes(attr);
		            rst = true;
				} catch(Exception e){
					
				}
			}	
		}
		return rst;
    }
    
    public static boolean setMeizuDarkIconForView(WindowManager wm, WindowManager.LayoutParams params, View view, boolean dark) {
        boolean result = false;
        try {
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int darkFlagValue = darkFlag.getInt(null);
            int flags = meizuFlags.getInt(params);
            meizuFlags.setInt(params, dark ? flags | darkFlagValue : flags & ~darkFlagValue);
            // updateViewLayout applies the params only to a view that was added through this
            // WindowManager. For any other view it throws, which is caught, and the method returns
            // false.
            wm.updateViewLayout(view, params);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ViewLightMode.applyToView(view, dark);
            }
            result = true;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }
}
