/*
 * Adds a delete button to the right end of the base bottom bar. The button starts disabled.
 * getAddBKTextView hands it to callers so they can enable it, and setBottomClickListener routes
 * one listener to both the base bar and this button.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class MessageBottomNavigationLayout extends BottomNavigationBaseLayout{
	private TextView deleteButton;

	public MessageBottomNavigationLayout(Context context) {
		super(context);
		initView(context);
	}

	public MessageBottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {

		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.message_checked_delete));
		deleteButton.setTextSize(16);
		// Tag 2 lets a listener shared with the base bar tell the delete button apart from other
		// clicked views.
		deleteButton.setTag(2);
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setPadding(Util.dipToPixel2(context, 5), 0, Util.dipToPixel2(context, 5), 0);
		// Starts disabled; a caller has to enable it through getAddBKTextView once something is
		// selected.
		deleteButton.setEnabled(false);
		deleteButton.setTextColor(getResources().getColor(com.apm.applog.R.color.white));
		deleteButton.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
		// Fixed 120dp wide, full bar height, pinned to the right edge by the rule below.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dipToPixel2(context, 120), RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(deleteButton, lp);
		
	}

	public TextView getAddBKTextView() {
		return deleteButton;
	}

	@Override
	public void setBottomClickListener(View.OnClickListener listener) {
		super.setBottomClickListener(listener);
		// The same listener the base class received, so one handler serves every button in the
		// bar.
		deleteButton.setOnClickListener(listener);
	}
	
	
}
