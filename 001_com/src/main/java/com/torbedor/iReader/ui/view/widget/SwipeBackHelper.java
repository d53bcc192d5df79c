/*
 * Switches an Activity's window between translucent and opaque by calling Activity's hidden
 * convertToTranslucent and convertFromTranslucent methods through reflection, and prepares a
 * GuestureLayout over a transparent window background for swipe-back. The two reflected Method
 * objects are static: they are looked up on the first call at API 19 or higher and then reused by
 * every instance. Each instance wraps one Activity. Only enableSwipeBack creates the layout, so it
 * must run before disableSwipeBack, setSwipeOffset or findViewById can use it. Both static
 * conversion methods catch every Throwable, so reflection failures are logged or ignored and never
 * thrown.
 */
package com.torbedor.iReader.ui.view.widget;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 将Activity设置为透明，然后实现滑动返回
 */
public class SwipeBackHelper {

    /**
     * Cached reflective handles shared by all instances; each stays null until a lookup succeeds,
     * so a failed lookup is retried on the next call.
     */
    private static Method convertFromTranslucentMethod;
    private static Method convertToTranslucentMethod;

    private GuestureLayout guestureLayout;

    private Activity activity;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public static void convertToTranslucent(Activity activity) {
        // Below API 19 the call does nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            if (convertToTranslucentMethod == null) {
                try {
                /*
				 * method: convertToTranslucent(Activity.TranslucentConversionListener listener, ActivityOptions options);
				 * TranslucentConversionListener是私有的，所以需要特殊获取
				 */
                    Class<?> listenerClass = null;
                    // The listener parameter type is a nested type of Activity, so it is found by
                    // scanning Activity's declared classes for a simple name containing that text;
                    // if several match, the last one wins.
                    Class<?>[] clz = Activity.class.getDeclaredClasses();
                    for (Class<?> clazz : clz) {
                        if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                            listenerClass = clazz;
                        }
                    }

                    // Below API 21 the hidden method takes only the listener, and from 21 on it
                    // also takes ActivityOptions; the invoke below picks its argument count by the
                    // same SDK test, so the two branches must stay in step.
                    if (Build.VERSION.SDK_INT < 21)
                    {
                        convertToTranslucentMethod = Activity.class.getDeclaredMethod("convertToTranslucent",
                                listenerClass);
                        convertToTranslucentMethod.setAccessible(true);
                    } else {
                        convertToTranslucentMethod = Activity.class.getDeclaredMethod("convertToTranslucent",
                                listenerClass, ActivityOptions.class);
                        convertToTranslucentMethod.setAccessible(true);
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            try {
                if (Build.VERSION.SDK_INT < 21)
                {
                    // The single null is wrapped in an Object array so it is passed as one null
                    // argument rather than as a null varargs array.
                    convertToTranslucentMethod.invoke(activity, new Object[]{null});
                } else {
                    // Listener and options are both null. If the lookup above failed, the cached
                    // method is still null and this call throws NullPointerException, which the
                    // Throwable branch logs.
                    convertToTranslucentMethod.invoke(activity, null, null);
                }
            } catch (IllegalAccessException e) {
                LOG.e(e);
            } catch (InvocationTargetException e) {
                LOG.e(e);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    public static void convertFromTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (convertFromTranslucentMethod == null) {
                try {
                    // This hidden method takes no parameters. A failed lookup is ignored and
                    // leaves the field null, so the invoke below then throws and is logged.
                    convertFromTranslucentMethod = Activity.class.getDeclaredMethod("convertFromTranslucent");
                    convertFromTranslucentMethod.setAccessible(true);
                } catch (Throwable t) {
                    // ignore
                }
            }
            try {
                convertFromTranslucentMethod.invoke(activity);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            } catch (InvocationTargetException e) {
                LOG.e(e);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * 设置Activity为透明
     */
    public void makeTranslucent() {
        convertToTranslucent(activity);
    }

    /**
     * <p>
     * convertFromTranslucent为私有方法
     * </p>
     */
    public void makeOpaque() {
        convertFromTranslucent(activity);
    }

    public void disableSwipeBack() {
        guestureLayout.attachToActivity(activity);
    }

    /**
     * guestureLayout is only assigned in enableSwipeBack, so this and disableSwipeBack need that
     * call first.
     */
    public void setSwipeOffset(View mContent, int offset) {
        guestureLayout.setContentOffset(mContent, offset);
    }

    public GuestureLayout getGuestureLayout() {
        return guestureLayout;
    }

    public void enableSwipeBack() {
        // The window background becomes transparent and the decor view's own background is
        // removed. The decor change is guarded, so a failure there is only logged and the layout
        // below is still created.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            activity.getWindow().getDecorView().setBackgroundDrawable(null);
        } catch (Throwable t) {
            LOG.e(t);
        }
        // The layout is built from the application context, not from the activity. The listener
        // registered next has empty callbacks, so swipe events cause no action here.
        guestureLayout = new GuestureLayout(IreaderApplication.getInstance().getAppContext());
        guestureLayout.setSwipeListener(new GuestureLayout.SwipeListener() {

            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }

            @Override
            public void onSwipeFinish() {
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {

            }

        });
    }

    public View findViewById(int id) {
        // GuestureLayout is used as a FrameLayout; before enableSwipeBack it is null and every
        // lookup returns null.
        FrameLayout layout = guestureLayout;
        if (layout != null) {
            return layout.findViewById(id);
        }
        return null;
    }

}
