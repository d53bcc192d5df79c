/*
 * Provides a plain four-column grid with GridSpacing gaps that measures itself at the full height
 * of all its rows, so it can sit inside a scrolling parent.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import app.core.GridSpacing;

public class MoreChannelGridView extends GridView {

	public MoreChannelGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public MoreChannelGridView(Context context) {
		super(context);
		initView();

	}

	public MoreChannelGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setNumColumns(4);
		setHorizontalSpacing(GridSpacing.horizontal);
		setVerticalSpacing(GridSpacing.vertical);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setHapticFeedbackEnabled(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// A very large AT_MOST height makes GridView size itself to every row instead of
		// scrolling.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
