/*
 * Lays out a tab strip vertically: a horizontal row of inflated tab views, a colored indicator
 * line under it, and, in the evenly variant, a full-width divider below that. Each tab is tagged
 * with its position. A click slides the indicator to that tab with a translate animation and then
 * reports the new index to the registered ListenerSwitchTab. The indicator is as wide as the
 * screen divided by the tab count. setLineHeight must be called before a setAliquots call to
 * affect the indicator and divider.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.LineSwitchHLinearLayout;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class HLineSwitchAnimation extends LinearLayout {

	private ImageView			indicator;
	/**
	 * currentIndex is the tab the indicator currently shows. previousIndex is the tab where the
	 * indicator is laid out; it is set only in setAliquots, and animation offsets are measured
	 * from it.
	 */
	private int					currentIndex, previousIndex;
	private LineSwitchHLinearLayout.ListenerSwitchTab 	listener;
	/**
	 * Field initializers run after the superclass constructor, so getContext() is already
	 * available; the default line height is 2 dp.
	 */
	private int                 lineHeight = Util.dipToPixel(getContext(), 2);
	
	public HLineSwitchAnimation(Context context) {
		super(context);
	}

	public HLineSwitchAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 
	 * @param aliquots
	 * @param indicatorColor 指示器的颜色
	 * @param index 当前tab的坐标
	 */
	public void setAliquots(ArrayList<Aliquot> aliquots, int indicatorColor, int index)
	{
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(getContext());

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayout = new LinearLayout(getContext());
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER;
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// The count later divides the screen width, so a null or empty list ends in an
		// ArithmeticException.
		int len = aliquots == null ? 0 : aliquots.size();

		for (int i = 0; i < len; i++)
		{
			Aliquot item = aliquots.get(i);

			FrameLayout v = (FrameLayout) inflater.inflate(R.layout.h_scroll_animation, null);
			TextView itemV = (TextView) v.findViewById(R.id.scroll_h_item);

			if (!TextUtils.isEmpty(item.mContent))
				itemV.setText(item.mContent);
			
			int backgroundId = item.mBackgroundId;
			if (backgroundId != 0)
				itemV.setBackgroundResource(backgroundId);
			
			int textColor = item.mAliquotColor;
			if (textColor != 0)
				itemV.setTextColor(textColor);

			// The tab position stored here is what the click listener reads back to move the
			// indicator.
			v.setTag(i);
			v.setOnClickListener(clickListener);
			linearLayout.addView(v, layoutParams);
		}

		addView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		indicator = new ImageView(getContext());
		LayoutParams lp = new LayoutParams(displayMetrics.widthPixels / len, lineHeight);
		// The negative margin pulls the indicator up by 2 dp so that it overlaps the bottom of the
		// tab row.
		lp.topMargin = -Util.dipToPixel(getContext(), 2);
		
		// An index equal to or greater than len is clamped to the last tab.
		if(index>= len){
			index = len - 1;
		}
		// For example, on a 1080 px screen with 3 tabs the indicator is 360 px wide, and index 2
		// places it at 720 px. A negative index is not clamped.
		lp.leftMargin = displayMetrics.widthPixels / len * index;
		this.currentIndex = this.previousIndex = index;
		indicator.setLayoutParams(lp);
		indicator.setBackgroundColor(indicatorColor);
		addView(indicator, lp);
	}
	
	/**
	 * 
	 * @param aliquots aliquots内容
	 * @param indicatorColor 指示器的颜色
	 */
	public void setAliquotsEvenly(ArrayList<Aliquot> aliquots, int indicatorColor, boolean evenly)
	{
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Tabs here are a fixed 50 dp high instead of wrapping their content.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, Util.dipToPixel(getContext(), 50));
		LinearLayout linearLayout = new LinearLayout(getContext());
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER;
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		int len = aliquots == null ? 0 : aliquots.size();

		for (int i = 0; i < len; i++)
		{
			Aliquot item = aliquots.get(i);

			FrameLayout v = (FrameLayout) inflater.inflate(R.layout.h_scroll_animation, null);
			TextView itemV = (TextView) v.findViewById(R.id.scroll_h_item);

			if (!TextUtils.isEmpty(item.mContent))
				itemV.setText(item.mContent);
			
			int backgroundId = item.mBackgroundId;
			if (backgroundId != 0)
				itemV.setBackgroundResource(backgroundId);
			
			int textColor = item.mAliquotColor;
			if (textColor != 0)
				itemV.setTextColor(textColor);

			v.setTag(i);
			v.setOnClickListener(clickListener);
			linearLayout.addView(v, layoutParams);
		}

		addView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The indicator starts over the first tab, and the indices are not reset here, so they
		// keep their defaults or earlier values.
		indicator = new ImageView(getContext());
		int divideWidth = DeviceInfor.DisplayWidth(APP.getAppContext());
		LayoutParams lp = new LayoutParams(divideWidth / len, lineHeight);
		lp.topMargin = -Util.dipToPixel(getContext(), 2);
		indicator.setLayoutParams(lp);
		indicator.setBackgroundColor(indicatorColor);
		addView(indicator, lp);
		
		addDivider(divideWidth);
	}
	
	public void setLineHeight(int height){
		lineHeight = height;
	}
	
	/**
	 * Adds a screen-wide line of lineHeight below the indicator, in the divider color.
	 */
	private void addDivider(int divideWidth){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				divideWidth, lineHeight);
		View dividerGutter = new View(getContext());
		dividerGutter.setBackgroundColor(getResources().getColor(R.color.menu_setting_divider));	
		
		dividerGutter.setLayoutParams(params);
		this.addView(dividerGutter, params);
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Moving first means currentIndex already holds the clicked tab when the listener is
			// told.
			moveIndicator((Integer) v.getTag());
			if (listener != null)
			{
				listener.onSwitchTab(currentIndex);
			}
		}
	};

	/**
	 * Animates from the current offset to the new one, both measured from previousIndex;
	 * setFillAfter keeps the indicator at its end position. With a 360 px width and previousIndex
	 * 0, going from tab 0 to 2 runs from 0 to 720, and then going to tab 1 runs from 720 to 360.
	 * Until the indicator is measured its width is 0, so it does not visibly move.
	 */
	public synchronized void moveIndicator(int currentID)
	{
		int distance = indicator.getMeasuredWidth();
		Animation animation = new TranslateAnimation(distance
				* (currentIndex - previousIndex), distance * (currentID - previousIndex), 0, 0);

		currentIndex = currentID;
		animation.setFillAfter(true);
		animation.setDuration(300);
		indicator.startAnimation(animation);
	}

	public void setListenerSwitchTab(LineSwitchHLinearLayout.ListenerSwitchTab listener){
		this.listener = listener;
	}
	
	public static int getCurrentIndex(HLineSwitchAnimation mLineSwitch){
		return mLineSwitch.currentIndex;
	}
	
	 public static LineSwitchHLinearLayout.ListenerSwitchTab getListener(HLineSwitchAnimation mLineSwitch) {
		return mLineSwitch.listener;
	}
}
