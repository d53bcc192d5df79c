/*
 * Image view that darkens itself while pressed by applying a color matrix filter; setCanPress can
 * switch the press effect off.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewSelector extends ImageView {

	private ColorMatrixColorFilter mColorFilter;
	private boolean mCanPress = true;

	private final void initColorFilter() {
		// Row-major 4x5 matrix: red, green and blue are each scaled by 0.8 with a 0.7 offset on
		// the 0–255 scale, and alpha is kept.
		float[] colorMatrix = new float[] { 0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0, 0.8f, 0, 0.7f, 0, 0, 0, 1.0f, 0 };
		ColorMatrix colorControl = new ColorMatrix();
		colorControl.set(colorMatrix);
		mColorFilter = new ColorMatrixColorFilter(colorControl);
	}

	public ImageViewSelector(Context context) {
		this(context, null);
		initColorFilter();
	}

	public ImageViewSelector(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initColorFilter();
	}

	public ImageViewSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initColorFilter();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The superclass handles the event first. The pressed state is then forced from the raw
		// down and up actions, whatever the superclass returned.
		boolean result = super.dispatchTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			break;

		case MotionEvent.ACTION_UP:
			setPressed(false);
			break;
		default:
			break;
		}
		return result;
	}

	public void setCanPress(boolean canPress) {
		// Also enables or disables the view. While this is false, setPressed always clears the
		// filter.
		setEnabled(canPress);
		mCanPress = canPress;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (mCanPress && pressed) {
			setColorFilter(mColorFilter);
		} else {
			clearColorFilter();
		}
	}
}
