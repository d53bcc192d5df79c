/*
 * Calls MotionEvent's per-pointer accessors directly, with no checks of their own.
 * MotionEventDelegateApi5 reaches the event only through these methods, so MotionEvent alone
 * decides what happens on a bad index or id.
 */
package com.torbedor.iReader.View.box;

import android.view.MotionEvent;

/**
 * 直接调用 MotionEvent 的多点触控方法
 */
class MotionEventHelper {

	public static float getXAt(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getYAt(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static int findPointerIndex(MotionEvent event, int pointerId) {
		return event.findPointerIndex(pointerId);
	}
}
