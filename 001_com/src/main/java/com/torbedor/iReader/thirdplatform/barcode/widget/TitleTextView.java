/*
 * A TextView whose text color is loaded from the app theme's public_title color; when no theme
 * object exists, the color is left unchanged.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.read.edu.R;

public class TitleTextView extends TextView {

	public TitleTextView(Context context) {
		super(context);
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		// Passes -1 as defStyle so titles inflated from XML also run refreshTitleColor; the
		// one-argument constructor does not.
		this(context, attrs, -1);
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshTitleColor();
	}

	public void refreshTitleColor() {
		AbsTheme mITheme = APP.mITheme;
		if (mITheme != null){
			super.setTextColor(mITheme.loadColor(R.color.public_title));
		}
	}

	public void resetTitleColor() {
		AbsTheme mITheme = APP.mITheme;
		if(mITheme != null){
			super.setTextColor(mITheme.loadColor(R.color.public_title));
		}
	}

	/**
	 * colorId is a color resource id resolved through the theme, not a color value.
	 */
	public void setColor(int colorId) {
		AbsTheme mITheme = APP.mITheme;
		if(mITheme != null){
			super.setTextColor(mITheme.loadColor(colorId));
		}
	}
}
