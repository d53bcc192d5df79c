/*
 * A ListView that asks an OnLoadListener for more rows when the user drags past either end of the
 * list. onTouchEvent records the Y of the touch-down and of the latest move or up event.
 * onOverScrolled uses the sign of scrollY, or the drag direction from those two values when
 * scrollY is 0, to call onLoadForward or onLoadBack. It also keeps a caller-set selection object
 * across data refreshes.
 */
package com.torbedor.iReader.read.Search;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SearchListView extends ListView {

	public SearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnLoadListener
	{
		void onLoadForward();
		void onLoadBack();
	}
	
	public SearchListView(Context context)
	{
		super(context);
	}

	/**
	 * Stays null until setSearchListViewListener is called; while null, onOverScrolled only defers
	 * to ListView.
	 */
	private OnLoadListener listener = null;
	
	private float touchDownY = 0;
	private float touchLastY = 0;
	
	private boolean enabled = false;
	
	private Object selection = null;

	public Object getSelection() {
		return selection;
	}
	
	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		if(listener == null)
		{
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			return;
		}
		
		if (scrollY > 0) {
			listener.onLoadForward();
		} else if (scrollY < 0) {
			listener.onLoadBack();
		} else if (scrollY == 0) {
			float touchMoveY = touchLastY - touchDownY;
			if (touchMoveY > 0) { //下拉列表
				listener.onLoadBack();
			} else if (touchMoveY < 0) { //上拉列表
				listener.onLoadForward();
			} 
		}
		// Runs after the listener call so the normal overscroll handling still happens.
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			touchLastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			Log.e("test scroll", "ACTION_UP: ");
			touchLastY = ev.getY();
			break;
		}
		// Every event still goes to ListView, so recording Y values never blocks scrolling.
		return super.onTouchEvent(ev);
	}
	
   /** 
     * 判断ListView是否滚动到最下面 
     */
	public boolean isAtBottom() {
		int childCount = getChildCount();
		// An empty list counts as not at the bottom.
		if (childCount == 0)
			return false;
		View lastChild = getChildAt(childCount - 1);
		// True once the last visible child's bottom reaches the measured height of the view.
		if (lastChild.getBottom() >= getMeasuredHeight()) {
			return true;
		}
		return false;
	}

	/**
	 * 设置上下拉数据加载的监听器
	 * @param listener
	 */
	public void setSearchListViewListener(OnLoadListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 保存当前选中项，数据刷新后可以通过getSelection取出，做定位处理
	 * @param object
	 */
	public void setSelection(Object object)
	{
		this.selection = object;
	}
}
