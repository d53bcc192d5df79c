/*
 * Builds a horizontal row of equal-width CompoundButton_EX children from a list of SpanInfo items,
 * and tags each button with its SpanInfo from the list. The enable, disable, hide, check and
 * update methods find items by startOffset: they walk the children, cast each one to
 * CompoundButton_EX and act on the matching tag. Clicks are only forwarded to the registered
 * SpanItemClickListener and do not change the checked state. notifyWatcher enables or disables
 * every visible button from an integer count.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.SpanInfo;
import app.core.SpanItemClickListener;

public class AliquotLinearLayout_EX extends ThemeLinearLayout implements
		IWatched {
	private List<SpanInfo>  items = null;
	private SpanItemClickListener      listener;
	private float textSize;
	
	public AliquotLinearLayout_EX(Context context) {
		super(context);
	}

	public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The background, the drawable and the text are applied only when they are non-zero or
	 * non-empty. When depth equals Gravity.CENTER, endOffset becomes the button drawable; any
	 * other non-zero depth places that drawable beside the text at that gravity.
	 */
	private void bindItem(SpanInfo item, CompoundButton_EX view) {
		if(item.backgroundId != 0) {
			view.setBackgroundResourceId(item.backgroundId);
		}
		view.setChecked(item.selected);
		view.setTag(item);

		if (item.text != null && !item.text.equals("")) {
			view.setText(item.text);
		}

		if (item.depth != 0) {
			if (item.endOffset != 0) {
				
				if (item.depth == Gravity.CENTER) {
					view.setButtonDrawable(item.endOffset);
				} else {
					view.setGravityDrawable(item.depth, item.endOffset);
				}
			}
		}
	}
	
	/**
	 * Selection is left to the listener: a click does not check the button, so checkItem must be
	 * called to move the check.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (listener != null) {
				listener.onItemClick(arg0, (SpanInfo) arg0.getTag());
			}
		}
	};
	
	
	/**
	 * Only the first button with a matching startOffset is changed.
	 */
	public void disableItem(int anchor) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			CompoundButton_EX view = (CompoundButton_EX) this.getChildAt(i);
			if (((SpanInfo) view.getTag()).startOffset == anchor) 
			{
				if (view.isEnabled())
					view.setEnabled(false);
				break;
			}
		}
	}

	public void enableItem(int anchor) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			CompoundButton_EX view = (CompoundButton_EX) this.getChildAt(i);
			if (((SpanInfo) view.getTag()).startOffset == anchor) 
			{
				if (!view.isEnabled())
					view.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * Searches the list given to setItems, not the buttons, and returns null when there is no
	 * match or no list was set.
	 */
	public SpanInfo findItem(int anchor) 
	{
		int count = items == null ? 0 : items.size();
		for (int i = 0; i < count; i++) 
		{
			SpanInfo item = items.get(i);
			if (anchor == item.startOffset) 
			{
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Checks the button whose startOffset equals start and unchecks all the others, writing the
	 * flag into the shared SpanInfo objects; a start that matches nothing clears every check.
	 */
	public void checkItem(int start) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			CompoundButton_EX view = (CompoundButton_EX) this.getChildAt(i);
			SpanInfo item = (SpanInfo) view.getTag();
			item.selected = item.startOffset == start ? true : false;
			view.setChecked(item.selected);
		}
	}
	/**
	 * A GONE button takes no space, so the remaining weighted buttons share the row width among
	 * themselves.
	 */
	public void hideItem(int anchor) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			CompoundButton_EX view = (CompoundButton_EX) this.getChildAt(i);
			if (((SpanInfo) view.getTag()).startOffset == anchor) 
			{
				view.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * 根据给出的list创建等分控件
	 * @param items
	 * @param backgroundID 背景ID, 注意: 0为无效
	 */
	public void setItems(List<SpanInfo> items, int backgroundID, boolean mEdge) {
		
		if(backgroundID != 0)
			setBackgroundID(backgroundID);
		
		this.items = items;

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		if (items != null) {
			int len = items.size();
			if (len > 0) {
				
				// Every button shares these params: weight 1 splits the width equally, and the
				// paddingGroupTop dimension becomes the top and bottom margin, and also the left
				// and right margin when mEdge is set.
				LayoutParams layoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1.0f;
				int padding = (int) getResources().getDimension(R.dimen.paddingGroupTop);
				layoutParams.topMargin = padding;
				layoutParams.bottomMargin = padding;
				if (mEdge) {
					layoutParams.leftMargin = padding;
					layoutParams.rightMargin = padding;
				}
				layoutParams.gravity = Gravity.CENTER;

				Context cxt = getContext();
				
				for (int i = 0; i < len; i++) 
				{
					SpanInfo item = items.get(i);
					// Null entries are skipped, so child positions can differ from list positions.
					if (item != null) {
						CompoundButton_EX view = new CompoundButton_EX(cxt);
						
						view.setGravity(Gravity.CENTER);
						
						if (item.text != null && !item.text.equals("")) {
							// A textSize of 0 means setTextSize was not called, so the medium font
							// dimension is loaded and kept for later items.
							if(textSize == 0)textSize = getResources().getDimension(R.dimen.font_size_medium);
							view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
							view.setTextColor(getResources().getColor(R.color.color_dark_text_secondary));
							view.setSingleLine();
							view.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
						}
						
						view.setOnClickListener(clickListener);
						bindItem(item, view);
						addView(view, layoutParams);
					}
				}
			}
		}
	}
	
	/**
	 * Matches by startOffset, copies text and backgroundId into the tagged item and rebinds it, so
	 * the new background and the stored selected state are reapplied.
	 */
	public void updateItem(SpanInfo item)
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			CompoundButton_EX view = (CompoundButton_EX) this.getChildAt(i);
			SpanInfo info = (SpanInfo) view.getTag();
			if (info.startOffset != item.startOffset) 
				continue;
			info.startOffset = item.startOffset;
			info.text = item.text;
			info.backgroundId = item.backgroundId;
			bindItem(info, view);
			break;
		}
	}
	
	@Override
	public synchronized void notifyWatcher(int n, Object object) {
		if (n == -1 || object == null)
			return;

		int current = ((Integer) object).intValue();
		int count = this.getChildCount();
		boolean enable = false;

		enable = current > 0 ? true : false;

		for (int i = 0; i < count; i++) 
		{
			CompoundButton_EX view = (CompoundButton_EX) this.getChildAt(i);
			SpanInfo item = (SpanInfo) view.getTag();

			if (!item.visible)
				continue;

			if (enable) 
			{
				view.setEnabled(true);
			}
			else
			{
				view.setEnabled(false);
			}
		}
	}
	
	public void setListener_Module(SpanItemClickListener linster) {
		this.listener = linster;
	}

	public void setTextSize(float size) {
		this.textSize = size;
	}
}
