/*
 * Routes messages to the static mBookBrowserHandler when one is assigned, and otherwise to the APP
 * send methods. Each overload packs a different payload into a Message: either two ints in arg1
 * and arg2, or a JNIMessageInts, JNIMessageFloats or JNIMessageStrs object in obj.
 */
package com.torbedor.iReader.JNI.reflect;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.JNI.ui.JNIMessageFloats;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.app.APP;

public class JNIHandler {
	
	/**
	 * Every send call shares this field. Whichever handler is assigned at call time receives the
	 * message, and null falls back to APP.
	 */
	public static Handler mBookBrowserHandler = null;

	public static void sendEmptyMessage(int what) {
		if (mBookBrowserHandler != null) {
			mBookBrowserHandler.sendEmptyMessage(what);
		} else {
			APP.sendEmptyMessage(what);
		}
	}

	public static void sendMessage(int what, int arg1, int arg2) {
		if (mBookBrowserHandler != null) {
			Message m = Message.obtain();
			m.what = what;
			m.arg1 = arg1;
			m.arg2 = arg2;
			mBookBrowserHandler.sendMessage(m);
		} else {
			APP.sendMessage(what, arg1, arg2);
		}
	}

	public static void sendMessage(int what, float arg1, float arg2) {
		// The literals 0, 0 resolve to the four-float overload because a float arg1 cannot convert
		// to int. So sendMessage(what, 1.5f, 2f) sends floats 1.5, 2, 0, 0.
		sendMessage(what, arg1, arg2, 0, 0);
	}

	public static void sendMessage(int what, int arg1, int arg2, int x, int y) {
		// The Message is fully built before the null check, so the handler or APP receives the
		// same populated object.
		Message m = Message.obtain();
		JNIMessageInts panelitem = new JNIMessageInts();
		panelitem.x = x;
		panelitem.y = y;
		m.what = what;
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.obj = panelitem;
		if (mBookBrowserHandler != null) {
			mBookBrowserHandler.sendMessage(m);
		} else {
			APP.sendMessage(m);
		}
	}

	public static void sendMessage(int what, float arg1, float arg2, float arg3,
			float arg4) {
		Message m = Message.obtain();
		JNIMessageFloats mf = new JNIMessageFloats(arg1, arg2, arg3, arg4);
		m.what = what;
		m.obj = mf;
		if (mBookBrowserHandler != null) {
			mBookBrowserHandler.sendMessage(m);
		} else {
			APP.sendMessage(m);
		}
	}

	public static void sendMessage(int what, int arg1, int arg2, String arg3,
			String arg4) {
		JNIMessageStrs mf = new JNIMessageStrs();
		Message m = Message.obtain();
		mf.str1 = arg3;
		mf.str2 = arg4;
		m.what = what;
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.obj = mf;
		if (mBookBrowserHandler != null) {
			mBookBrowserHandler.sendMessage(m);
		} else {
			APP.sendMessage(m);
		}
	}

}
