/*
 * Contract for a ViewPager indicator that also hears page changes itself. It can bind a pager, set
 * the current item, refresh after data changes, and pass page events to another listener.
 */
package com.torbedor.iReader.ui.view.widget;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	
	/**
	 * 绑定到ViewPager
	 * @param view
	 */
	public void setViewPager(ViewPager view);
	
	/**
	 * 数据改变了
	 */
	public void notifyDataChanged();
	/**
	 * 设置当前的Item重置状态
	 * @param item
	 */
	public void setCurrentItem(int item);

	/**
	 * 添加OnPageChangeListener
	 * @param listener
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	public void bindViewPager(ViewPager viewPager, int initialPosition);

}
