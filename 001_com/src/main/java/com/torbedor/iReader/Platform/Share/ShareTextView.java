/*
 * A text view that can add a fixed 15dp gap below its measured content. When supportSpace is set,
 * onMeasure adds that gap to the measured height and takes the width from the spec size.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyTextView;

public class ShareTextView extends ZyTextView{
	
	private boolean supportSpace;
	private int spaceHeight;
	
	public ShareTextView(Context context) {
		super(context);
		initSpaceHeight(context);
	}

	public ShareTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSpaceHeight(context);
	}

	public ShareTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSpaceHeight(context);
	}

	private void initSpaceHeight(Context context) {
		spaceHeight = Util.dipToPixel(context, 15);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(supportSpace){
			// The width comes from the spec's size, not from the width the superclass measured.
			// The setter only assigns the flag and does not request a new layout, so a change
			// shows at the next measure pass.
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight() + spaceHeight);
		}
	}

	public void setSupportSpace(boolean supportSpace) {
		this.supportSpace = supportSpace;
	}
	
}
