/*
 * Reads pointer coordinates and the pointer count from a MotionEvent through Method objects held
 * in static fields. loadMethods fills those fields. Until it succeeds, and whenever an invocation
 * throws, each getter returns 0 instead of raising an error.
 */
package app.core;

import android.view.MotionEvent;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;

/**
 * Reflection-based access to {@link MotionEvent#getX(int)}, {@link MotionEvent#getY(int)} and
 * {@link MotionEvent#getPointerCount()}; each getter returns 0 when its method is not available.
 */
public class MotionEventReflection {

	private static Method getXMethod;
	private static Method getYMethod;
	private static Method pointerCountMethod;

	public static float getY(MotionEvent event, int index) {
		if (getYMethod == null) {
			return 0;
		}

		try {
			return ((Float) getYMethod.invoke(event, index)).floatValue();
		} catch (Exception e) {
		}
		return 0;
	}

	public static float getX(MotionEvent event, int index) {
		if (getXMethod == null) {
			return 0;
		}

		try {
			return ((Float) getXMethod.invoke(event, index)).floatValue();
		} catch (Exception e) {
		}
		return 0;
	}

	public static int getPointerCount(MotionEvent event) {
		if (pointerCountMethod == null)
			return 0;
		try {
			return (Integer) (pointerCountMethod.invoke(event));
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Looks up the MotionEvent methods; returns true once they are available.
	 */
	public static boolean loadMethods() {
		// A non-null getXMethod is taken to mean an earlier call already loaded the methods, so
		// the lookup is skipped.
		if (getXMethod != null) {
			return true;
		}
		// getX and getY are looked up by their single primitive int parameter, which is the
		// pointer index.
		Class[] types = new Class[1];
		types[0] = Integer.TYPE;
		try {
			Class mMotionEvent = Class.forName("android.view.MotionEvent");
			getXMethod = mMotionEvent.getMethod("getX", types);
			getYMethod = mMotionEvent.getMethod("getY", types);
			pointerCountMethod = mMotionEvent.getMethod("getPointerCount");
			return true;
		} catch (java.lang.ClassNotFoundException notfound) {
			LOG.e(notfound);
		} catch (java.lang.NoSuchMethodException notFoundMethod) {
			LOG.e(notFoundMethod);
		}
		// Reached only after the class or a method could not be found and the error was logged.
		return false;
	}

}
