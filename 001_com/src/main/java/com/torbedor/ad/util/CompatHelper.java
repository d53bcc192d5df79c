/*
 * Calls View.setBackground and Bitmap's reconfigure and getAllocationByteCount through reflection
 * instead of directly. Each public method delegates to a nested class that looks up the Method
 * once, caches it in a static field and invokes it. When the lookup or the call fails, the caller
 * gets false or -1 instead of an exception. A failed lookup is not cached, so it is retried on
 * every later call.
 */
package com.torbedor.ad.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;

/**
 * 用反射做兼容适配,
 * <p/>
 * 如果反射失败,则返回失败值;查找方法失败时打印log
 */
public class CompatHelper {
    /**
     * android.view.View#setBackground
     */
    public static boolean setViewBackground(View view, Drawable background) {
        return ViewCompat.setBackground(view, background);
    }

    /**
     * android.graphics.Bitmap#reconfigure(int width, int height, Bitmap.Config config)
     */
    public static boolean reconfigure(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        return BitmapCompat.reconfigure(bitmap, width, height, config);
    }

    /**
     * android.graphics.Bitmap#getAllocationByteCount
     */
    public static int getAllocationByteCount(Bitmap bitmap) {
        return BitmapCompat.getAllocationByteCount(bitmap);
    }

    public static class ViewCompat {
        private ViewCompat() {
        }

        /**
         * Null until ensureMethod succeeds; after that it is reused for every call.
         */
        private static Method setBackgroundMethod;

        public static boolean setBackground(View view, Drawable background) {
            if (!ensureMethod()) {
                return false;
            }
            try {
                setBackgroundMethod.invoke(view, background);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public static boolean ensureMethod() {
            if (setBackgroundMethod != null) {
                return true;
            }
            try {
                Class<?> viewClass = Class.forName("android.view.View");
                setBackgroundMethod = viewClass.getMethod("setBackground", Drawable.class);
                return true;
            } catch (Throwable e) {
                LOG.e(e);
            }
            return false;
        }
    }

    public static class BitmapCompat {
        private BitmapCompat() {
        }

        /**
         * Assigned last in ensureMethods, so a non-null value here also means allocationMethod was
         * found.
         */
        private static volatile Method reconfigureMethod;

        private static Method allocationMethod;

        /**
         * android.graphics.Bitmap#reconfigure(int width, int height, Bitmap.Config config)
         */
        public static boolean reconfigure(Bitmap bitmap, int width, int height, Bitmap.Config config) {
            if (!ensureMethods()) {
                return false;
            }
            try {
                reconfigureMethod.invoke(bitmap, width, height, config);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * android.graphics.Bitmap#getAllocationByteCount
         */
        public static int getAllocationByteCount(Bitmap bitmap) {
            if (!ensureMethods()) {
                return -1;
            }
            try {
                // invoke boxes the int result, and the cast unboxes it back.
                return (Integer) allocationMethod.invoke(bitmap);
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Both methods are looked up together, so if either is missing, reconfigure returns false
         * and getAllocationByteCount returns -1. Only the two listed exceptions are caught, so any
         * other exception from the lookup reaches the caller.
         */
        public static boolean ensureMethods() {
            if (reconfigureMethod != null) {
                return true;
            }
            try {
                Class<?> bitmapClass = Class.forName("android.graphics.Bitmap");
                allocationMethod = bitmapClass.getMethod("getAllocationByteCount");
                reconfigureMethod = bitmapClass.getMethod("reconfigure", int.class, int.class, Bitmap.Config.class);
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchMethodException e) {
                LOG.e(e);
            }
            return false;
        }
    }
}
