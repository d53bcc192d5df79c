package com.torbedor.iReader.ui.window;

import android.content.Context;

/**
 * The reader's idea window: a WindowSite whose enter animation can be turned off.
 */
public class WindowIdea extends WindowSite {

	private final boolean animate;

	public WindowIdea(Context context, int left, int top, int width, int height) {
		this(context, left, top, width, height, true);
	}

	public WindowIdea(Context context, int left, int top, int width, int height, boolean animate) {
		super(context, left, top, width, height);
		this.animate = animate;
	}

	@Override
	public void build(int layoutId) {
		super.build(layoutId);
		if (!animate) {
			disableAnimation();
		}
	}
}
