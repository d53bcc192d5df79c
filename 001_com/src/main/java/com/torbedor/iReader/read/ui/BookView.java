/*
 * Frame container for the reading page that can block all touch input and that forwards size
 * changes to one registered listener, either at once or deferred.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class BookView extends FrameLayout {
	private SizeChangedListener sizeListener;
	/**
	 * Starts false, so the view ignores every touch until setTouchEnabled(true) is called.
	 */
	private boolean touchEnabled = false;//滑动事件可用否

	private boolean callOnOpenSuccess;

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true marks the event as consumed, so neither this view nor any child receives
		// it.
		if (!touchEnabled) {//滑动事件可用否
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setSizeListener(SizeChangedListener listener) {
		sizeListener = listener;
	}
	
	public interface SizeChangedListener {
		void onSizeChanged(int width, int height);
	}

	@Override
	public void onSizeChanged(final int width, final int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeListener != null) {
        	// When the flag from setCallOnJNIEventBookOpenSuccess is false, the listener runs
        	// synchronously inside this callback; when it is true, the call is posted and runs
        	// later on the UI thread, after the current message finishes.
        	if ( !callOnOpenSuccess ){
            	sizeListener.onSizeChanged(width, height);
        	} else {
				post(new Runnable() {
					@Override
					public void run() {
						sizeListener.onSizeChanged(width, height);
					}
				});
        	}
        }
	}

	public void setCallOnJNIEventBookOpenSuccess(boolean callOn){
		callOnOpenSuccess = callOn;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}
}
