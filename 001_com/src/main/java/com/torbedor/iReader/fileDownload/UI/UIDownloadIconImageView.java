/*
 * Image view that draws a translucent black overlay over itself while pressed. Touch dispatch sets
 * the pressed flag on ACTION_DOWN and clears it on ACTION_UP. setPressed stores the flag and
 * requests a redraw, so dispatchDraw paints or omits the overlay.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class UIDownloadIconImageView extends ImageView {

	private boolean pressed;
	private Paint paint;

	
	public UIDownloadIconImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initPaint();
	}

	public UIDownloadIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPaint();
	}

	public UIDownloadIconImageView(Context context) {
		super(context);
		this.initPaint();
	}

	
	private void initPaint(){
		this.paint = new Paint();
	}
	
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// darken the icon while pressed
		if(this.pressed){
			// Alpha 30 out of 255 dims the icon lightly rather than hiding it.
			this.paint.setARGB(30, 0, 0, 0);
			canvas.drawRect(canvas.getClipBounds(), this.paint);
		}
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean flag = super.dispatchTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			this.setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			this.setPressed(false);
			break;
		}
		return flag;
	}
	
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		this.pressed = pressed;
		// postInvalidate may be called from any thread, not just the UI thread.
		this.postInvalidate();
	}
}
