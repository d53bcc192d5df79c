/*
 * Pages over a fixed list of ready-made views. instantiateItem adds the view at a position and
 * returns that same view as its key, isViewFromObject compares by identity, and destroyItem
 * removes the view again. A null list gives zero pages. Positions 0 to 2 have fixed titles, and
 * all others have an empty title.
 */
package com.torbedor.iReader.cloud3.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class CloudAdapterViewPager extends PagerAdapter {
    private List<View> views;

    public CloudAdapterViewPager(List<View> views){
        this.views=views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        // A null list counts as no pages; the other methods index views directly, so they are only
        // called for positions below this count.
        if (views==null)return 0;
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view==o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0:
                return "书籍";
            case 1:
                return "有声";
            case 2:
                return "预订";
            default:
                return "";
        }
    }


}
