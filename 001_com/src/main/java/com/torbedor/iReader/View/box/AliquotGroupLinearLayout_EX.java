/*
 * Builds a horizontal row of equal-width cells from a list of SpanInfo items. Each cell is a
 * LinearLayout wrapper whose first child is a CompoundButton_EX tagged with the same SpanInfo
 * object held in the list. The enable, disable, hide, check and update methods find items by
 * startOffset: they walk the children, cast each one to that wrapper-and-button shape and read the
 * button's tag. A click makes the cell the single checked item and then forwards it to the
 * SpanItemClickListener, and notifyWatcher enables or disables the visible items from an integer
 * count.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.SpanInfo;
import app.core.SpanItemClickListener;

public class AliquotGroupLinearLayout_EX extends ThemeLinearLayout implements
		IWatched {
	private List<SpanInfo>  items = null;
	private SpanItemClickListener      listener;
	private float textSize;
	
	public AliquotGroupLinearLayout_EX(Context context) {
		super(context);
	}

	public AliquotGroupLinearLayout_EX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Text is replaced only when it is non-empty, so an empty text keeps the old label. A drawable
	 * is applied only when both depth and endOffset are non-zero; depth is used as a Gravity value
	 * and endOffset as a resource id.
	 */
	private void bindItem(SpanInfo item, CompoundButton_EX view) {
		view.setChecked(item.selected);
		view.setTag(item);

		if (item.text != null && !item.text.equals("")) {
			view.setText(item.text);
		}

		if (item.depth != 0) {
			if (item.endOffset != 0) {
				// For CENTER the drawable is the background, the themed one when the theme
				// supplies one; any other gravity places it beside the text only.
				if (item.depth == Gravity.CENTER) {
					Drawable drawable = APP.mITheme.theme(item.endOffset);
					if(drawable != null)
					{
				    	view.setBackgroundDrawable(drawable);
				    }else
				    {
				    	view.setBackgroundResource(item.endOffset);
				    }
				} else {
					view.setGravityDrawable(item.depth, item.endOffset);
				}
			}
		}
	}
	
	/**
	 * This listener is attached to the wrapper cells, so arg0 is the wrapper, whose tag is the
	 * SpanInfo. With no listener set, a click neither changes the selection nor reports anything.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (listener != null) {
				checkItem(((SpanInfo) arg0.getTag()).startOffset);
				listener.onItemClick(arg0, (SpanInfo) arg0.getTag());
			}
		}
	};
	
	
	/**
	 * Only the first child with a matching startOffset is changed; if none matches, nothing
	 * changes.
	 */
	public void disableItem(int anchor) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			LinearLayout tmp= (LinearLayout) this.getChildAt(i);
			CompoundButton_EX view = (CompoundButton_EX) tmp.getChildAt(0);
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
			LinearLayout tmp= (LinearLayout) this.getChildAt(i);
			CompoundButton_EX view = (CompoundButton_EX) tmp.getChildAt(0);
			if (((SpanInfo) view.getTag()).startOffset == anchor) 
			{
				if (!view.isEnabled())
					view.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * Searches the list given to setItems rather than the child views. It returns the first item
	 * with this startOffset, or null when there is no match or no list was set.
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
	 * Enforces single selection: an item is selected only when its startOffset equals start, so a
	 * start that matches nothing clears every check. The flag is written into the shared SpanInfo,
	 * so findItem later sees the same state.
	 */
	public void checkItem(int start) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			LinearLayout tmp= (LinearLayout) this.getChildAt(i);
			CompoundButton_EX view = (CompoundButton_EX) tmp.getChildAt(0);
			SpanInfo item = (SpanInfo) view.getTag();
			item.selected = item.startOffset == start ? true : false;
			view.setChecked(item.selected);
		}
	}
	/**
	 * Hides only the button inside the wrapper; the wrapper stays in the row and keeps its share
	 * of the width.
	 */
	public void hideItem(int anchor) 
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			LinearLayout tmp= (LinearLayout) this.getChildAt(i);
			CompoundButton_EX view = (CompoundButton_EX) tmp.getChildAt(0);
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
	public void setItems(List<SpanInfo> items, int backgroundID) {
		
		if(backgroundID != 0)
			setBackgroundID(backgroundID);
		
		this.items = items;

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		if (items != null) {
			int len = items.size();
			if (len > 0) {
				
				// All cells share these params: FILL_PARENT width with weight 1 splits the row
				// equally, so four items get a quarter each.
				LayoutParams layoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1.0f;
				layoutParams.gravity = Gravity.CENTER;
				
				Context cxt = getContext();
				
				LayoutParams layoutParams4RelativeLayout = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams4RelativeLayout.gravity = Gravity.CENTER;
				for (int i = 0; i < len; i++) 
				{
					SpanInfo item = items.get(i);
					// Null entries are skipped, so child positions can differ from list positions;
					// the lookups therefore match by startOffset.
					if (item != null) {
						
						LinearLayout btnView = new LinearLayout(getContext());
						CompoundButton_EX view = new CompoundButton_EX(cxt);
						
						view.setGravity(Gravity.CENTER);
						
						if (item.text != null && !item.text.equals("")) {
							// A textSize of 0 means setTextSize was never called, so the medium
							// font dimension is loaded once and reused for the later items.
							if(textSize == 0)textSize = getResources().getDimension(R.dimen.font_size_medium);
							view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
							view.setTextColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
							view.setSingleLine();
						}
						
						bindItem(item, view);
						btnView.setOnClickListener(clickListener);
						if(item.backgroundId != 0){
							btnView.setBackgroundResource(item.backgroundId);
						}
						btnView.setTag(item);
						btnView.setGravity(Gravity.CENTER);
						btnView.setLayoutParams(layoutParams4RelativeLayout);
						btnView.addView(view);
						addView(btnView, layoutParams);
					}
				}
			}
		}
	}
	
	/**
	 * Matches by startOffset, copies text and backgroundId into the tagged item and rebinds it,
	 * which also reapplies its stored selected state.
	 */
	public void updateItem(SpanInfo item)
	{
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			LinearLayout tmp= (LinearLayout) this.getChildAt(i);
			CompoundButton_EX view = (CompoundButton_EX) tmp.getChildAt(0);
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
			LinearLayout tmp= (LinearLayout) this.getChildAt(i);
			CompoundButton_EX view = (CompoundButton_EX) tmp.getChildAt(0);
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
