/*
 * Abstract LinearLayout base whose two constructors both call initView after the superclass
 * constructor, so each subclass builds its children there.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbsLineView extends LinearLayout {

	public AbsLineView(Context context) {
		super(context);
		initView();
	}

	public AbsLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	public abstract void initView();
}
