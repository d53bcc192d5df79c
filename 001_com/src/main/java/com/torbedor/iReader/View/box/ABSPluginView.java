/*
 * Abstract horizontal LinearLayout base that, when built with XML attributes, reads a background
 * resource and a subject color from its styled attributes, arranges children horizontally and
 * centered vertically, and applies that background; setBackgroundResource keeps mBackgroundId
 * matching whatever background is set.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;

public abstract class ABSPluginView extends LinearLayout{
	public int mBackgroundId;
	public int mSubjectColor;
	public int mValueColor;
	
	public ABSPluginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	/**
	 * Skips init, so no attributes are read and orientation and gravity stay at the LinearLayout
	 * defaults.
	 */
	public ABSPluginView(Context context){
		super(context);
	}
	
	public int dpToPx(int dp) {  
	       float scale = getResources().getDisplayMetrics().density; 
	       // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives
	       // 4.5 + 0.5 = 5 px.
	       int px = (int) (dp * scale + 0.5f); 
	       return px;  
	}
	
	public void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.o2);
		if (a.hasValue(1))
			mBackgroundId = a.getResourceId(1,0);
		if (a.hasValue(2)) {
			mSubjectColor = a.getColor(2,0);
		}
		
 		
		// 默认水平排列、垂直居中
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		a.recycle();
		
		// A zero id means no background attribute was found, so the existing background is left
		// untouched.
		if (mBackgroundId != 0) {
			setBackgroundResource(mBackgroundId);
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		mBackgroundId = resid;
		super.setBackgroundResource(mBackgroundId);
	}
	
	public void setSubjectColor(int color){
		mSubjectColor = color;
	}
	
}
