/*
 * Text view that recolors its text while pressed. Touch dispatch marks the view pressed on down
 * and not pressed on up. setPressed puts a color-matrix filter on the text paint, or removes it,
 * and redraws.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewSelector extends TextView {

	private ColorMatrixColorFilter colorFilter;

	public TextViewSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initColorFilter();
	}

	public TextViewSelector(Context context) {
		super(context);
		this.initColorFilter();
	}

	private final void initColorFilter() {
		ColorMatrix colorMatrix = new ColorMatrix();
		// Row-major 4x5 matrix: red, green and blue are each scaled by 0.8 and offset by 0.7 on
		// the 0 to 255 scale, and alpha is unchanged, so red 200 becomes 160.7.
		colorMatrix.set(
				new float[] { 0.8F, 0, 0, 0, 0.7F, 0, 0.8F, 0, 0, 0.7F, 0, 0, 0.8F, 0, 0.7F, 0, 0, 0, 1F, 0 });
		this.colorFilter = new ColorMatrixColorFilter(colorMatrix);
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		// Only down and up change the pressed look. super runs first, so the returned result is
		// the normal dispatch result.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			this.setPressed(false);
		}

		return handled;
	}

	/**
	 * Only passes drawing to the base class; the pressed look comes from the paint filter.
	 */
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed) {
			this.getPaint().setColorFilter(this.colorFilter);
		} else {
			// Null removes the filter, so the text draws in its normal colors again.
			this.getPaint().setColorFilter(null);
		}
		// A paint change is not shown until the view draws again.
		this.invalidate();
	}
}
