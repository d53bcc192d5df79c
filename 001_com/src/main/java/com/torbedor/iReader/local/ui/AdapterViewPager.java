/*
 * Feeds a ViewPager from a fixed list of ready-made page views, adding and removing them from the
 * container as the pager asks.
 */
package com.torbedor.iReader.local.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class AdapterViewPager extends PagerAdapter {
    private List<View> pages;

    public AdapterViewPager(List<View> pages) {
        super();
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        // A null list yields an empty pager.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        // The view itself serves as the page key, which lets isViewFromObject match by identity.
        return pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
