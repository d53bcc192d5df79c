/*
 * A SeekBar that paints an extra drawable behind its track and can ignore presses away from the
 * thumb. Each constructor loads the default background and reads the touch slop. onDraw fills the
 * padded content area with that background before the standard drawing. setThumb keeps a reference
 * to the thumb so onTouchEvent can test a press against its bounds once setIsJustDownThumb(true)
 * is called.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

public class IreaderSeekBar extends SeekBar {

	/**
	 * Drawn on every onDraw, so it must not be null. setmBackgroundDrawable replaces it.
	 */
	public Drawable backgroundDrawable;
	public boolean justDownThumb = false;
	public int touchSlop;
	/**
	 * Set only through setThumb. While null, the thumb-only filter in onTouchEvent is skipped.
	 */
	public Drawable thumbDrawable;

	public IreaderSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		backgroundDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
		initTouchSlop(context);
	}

	public IreaderSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
		initTouchSlop(context);
	}

	public IreaderSeekBar(Context context) {
		super(context);
		backgroundDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
		initTouchSlop(context);
	}

	private void initTouchSlop(Context context) {
		// Distance in pixels, scaled for screen density, used to widen the accepted band around
		// the thumb.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public synchronized void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(this.getPaddingLeft(), this.getPaddingTop());
		// Moves the origin to the centre of the content area, e.g. width 200 with paddings 10 and
		// 10 gives a shift of 10 + 90 = 100.
		canvas.translate((this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) >> 1, (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) >> 1);
		// The arithmetic shift of a negative value rounds down, so a content width of 181 gives
		// left -91 and right 90, still spanning 181 pixels.
		int mllibackgroundLeft = -(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) >> 1;
		int mllibackgroundTop = -(this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) >> 1;
		int mllibackgroundRight = +((this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) >> 1);
		int mllibackgroundBottom = +((this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) >> 1);
		backgroundDrawable.setBounds(mllibackgroundLeft, mllibackgroundTop, mllibackgroundRight, mllibackgroundBottom);
		backgroundDrawable.draw(canvas);
		// Restored first so the track and thumb draw in normal coordinates, on top of the
		// background.
		canvas.restore();
		super.onDraw(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		float x = event.getX();
		// When only the thumb may be grabbed, ignore downs outside the thumb bounds
		if (justDownThumb && event.getAction() == MotionEvent.ACTION_DOWN && thumbDrawable != null) {
			// Thumb bounds are shifted by the left padding less the thumb offset, and touchSlop widens
			// the accepted band on each side. Returning false on the down means the rest of that
			// gesture is not delivered here.
			if (x > thumbDrawable.getBounds().right + getPaddingLeft() - getThumbOffset() + touchSlop || x < thumbDrawable.getBounds().left + getPaddingLeft() - getThumbOffset() - touchSlop) {
				return ret;
			}

		}
		return super.onTouchEvent(event);
	}

	public void setIsJustDownThumb(boolean justDown) {
		justDownThumb = justDown;
	}

	@Override
	public void setThumb(Drawable thumb) {
		thumbDrawable = thumb;
		super.setThumb(thumb);
	}

	public void setmBackgroundDrawable(Drawable drawable) {
		backgroundDrawable = drawable;
	}
}
