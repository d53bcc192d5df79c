/*
 * Pager adapter over a fixed list of prebuilt views: each page is the view at its position, added
 * on instantiation and removed on destroy, with the view itself as the page key.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class SelBookPagerAdapter extends PagerAdapter {
	private List<View> views;

	public SelBookPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container,int position,Object object)
	{
		if(position < views.size())
			container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		// A null list yields no pages.
		return views==null ? 0 : views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container,int position)
	{
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}

}
